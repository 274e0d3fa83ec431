package app.snippet

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object PowerSettingsIntents {

    /**
     * Get the Huawei auto start intent and check if it can be resolved.
     *
     * @param context The context.
     * @return The resolvable intent or null.
     */
    @JvmStatic
    fun getAutoStartIntent(context: Context): Intent? {
        // This returns null whenever no activity on the device matches the hard-coded component,
        // which is the case on devices from other manufacturers.
        val intent = createHuaweiAutoStartIntent()
        return if (canResolveIntent(context, intent)) {
            intent
        } else {
            null
        }
    }

    @JvmStatic
    fun getSamsungBatteryIntent(context: Context): Intent? {
        // The manufacturer check comes first, so other devices skip the component lookup entirely.
        if (!isSamsung()) {
            return null
        }

        val intent = Intent().apply {
            // the package of the battery settings depends on the Android version
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                setComponent(
                    ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                )
            } else {
                setComponent(
                    ComponentName(
                        "com.samsung.android.sm",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                )
            }
        }

        return if (canResolveIntent(context, intent)) {
            intent
        } else {
            null
        }
    }

    @JvmStatic
    fun isAutoStartAvailable(context: Context): Boolean = canResolveIntent(context, createHuaweiAutoStartIntent())

    /**
     * Check if the intent can be resolved by some other app.
     *
     * @param context The context.
     * @param intent The intent to check.
     * @return If it can be resolved or not.
     */
    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent?): Boolean {
        // A null intent, or no matching activity under MATCH_DEFAULT_ONLY, gives false.
        return intent != null && context.packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        ) != null
    }

    @JvmStatic
    fun isSamsung(): Boolean {
        // This is an exact, case-sensitive comparison with the lowercase manufacturer string.
        return Build.MANUFACTURER == "samsung"
    }

    /**
     * Get a Huawei Intent to the auto start screen (if possible).
     *
     * @return The auto start intent.
     */
    fun createHuaweiAutoStartIntent(): Intent {

        // The component is explicit and exists only on one manufacturer's system builds. Callers
        // need canResolveIntent before starting it; API 28 (P) and above point at a different
        // activity class.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)

            // Hard-coded component name of the Huawei system manager, depending on the Android version.
            val clazzName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            } else {
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
            }

            component = ComponentName("com.huawei.systemmanager", clazzName)
        }

        return intent
    }
}
