package utils

import android.content.Context
import android.os.Build

object DeviceUtils {

    /** True on devices made or branded by Huawei (including its Honor brand). */
    @JvmStatic
    fun isHuaweiDevice(context: Context): Boolean {
        val manufacturer = Build.MANUFACTURER ?: ""
        val brand = Build.BRAND ?: ""
        return manufacturer.equals("huawei", ignoreCase = true)
            || brand.equals("huawei", ignoreCase = true)
            || brand.equals("honor", ignoreCase = true)
    }
}
