package compat

import android.content.Context
import androidx.core.content.ContextCompat

/** Permission check used by the location tracking. */
object PermissionCompat {

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)
}
