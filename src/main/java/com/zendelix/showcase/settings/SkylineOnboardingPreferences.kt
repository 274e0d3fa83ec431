/*
 * Keeps one flag in the private "skyline_preferences" store that records whether onboarding was
 * shown. It reads false until set.
 */
package com.zendelix.showcase.settings

import android.content.Context
import androidx.core.content.edit

class SkylineOnboardingPreferences(private val context: Context) {

    private val preferences =
        context.getSharedPreferences("skyline_preferences", Context.MODE_PRIVATE)

    var isOnboardingShown: Boolean
        get() = preferences.getBoolean(PREF_ONBOARDING_SHOWN, false)
        set(shown) {
            preferences.edit { putBoolean(PREF_ONBOARDING_SHOWN, shown) }
        }

    /**
     * Writes false rather than removing the key, which gives the same result as the default.
     */
    fun resetOnboarding() {
        preferences.edit { putBoolean(PREF_ONBOARDING_SHOWN, false) }
    }

    companion object {

        private const val PREF_ONBOARDING_SHOWN = "skyline_pref_onboarding_shown"
    }
}
