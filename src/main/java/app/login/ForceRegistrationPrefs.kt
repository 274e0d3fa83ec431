package app.login

import android.content.Context

/** Whether the forced registration dialog has been shown in this process. */
class ForceRegistrationPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("force_registration_preferences", Context.MODE_PRIVATE)

    fun isForceRegistrationShown(): Boolean = prefs.getBoolean(KEY_SHOWN, false)

    fun setForceRegistrationShown(shown: Boolean) {
        prefs.edit().putBoolean(KEY_SHOWN, shown).apply()
    }

    private companion object {
        const val KEY_SHOWN = "force_registration_shown"
    }
}
