/*
 * Maps the top value of a DangerLevels to a localized label: levels 1 through 5 each get their own
 * string, and any other value, such as 0, a negative number or 6, falls back to the generic
 * unknown string.
 */
package app.avalanche

import android.content.Context
import com.zendelix.sdk.objects.ooi.DangerLevels
import com.zendelix.skyline.R

internal object AvalancheDangerFormatter {

    fun getDangerLevelText(context: Context, dangerLevels: DangerLevels): String {
        return when (dangerLevels.top) {
            1 -> context.getString(com.zendelix.navigation.R.string.avalanche_dangerLevel_1)
            2 -> context.getString(com.zendelix.navigation.R.string.avalanche_dangerLevel_2)
            3 -> context.getString(com.zendelix.navigation.R.string.avalanche_dangerLevel_3)
            4 -> context.getString(com.zendelix.navigation.R.string.avalanche_dangerLevel_4)
            5 -> context.getString(com.zendelix.navigation.R.string.avalanche_dangerLevel_5)
            else -> context.getString(R.string.unknown)
        }
    }
}
