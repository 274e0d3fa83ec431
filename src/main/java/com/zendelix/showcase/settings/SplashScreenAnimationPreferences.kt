package com.zendelix.showcase.settings

import android.content.Context
import androidx.annotation.RawRes
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Stores the number of app starts in the preferences to choose the splash screen animation
 */
class SplashScreenAnimationPreferences(context: Context) {
    private val preferences =
        context.getSharedPreferences("splash_screen_animation_settings", Context.MODE_PRIVATE)

    /**
     * Increases the counter for the app starts by 1.
     */
    fun incrementAppStartCount() {
        // A missing count reads as 0, so the first call stores 1.
        val appStartCounter = preferences.getInt(PREF_APP_START_COUNT, 0)
        preferences.edit().putInt(PREF_APP_START_COUNT, appStartCounter + 1).apply()
    }

    @get:RawRes
    val animationResId: Int
        /**
         * Gets the next splash screen animation to show
         */
        get() {
            val appStartCounter = preferences.getInt(PREF_APP_START_COUNT, 0)
            // Counts 0 through 3 give the long animation and 4 or more give the short one. The
            // result depends on whether incrementAppStartCount ran before this read.
            return if (appStartCounter > 3) {
                R.raw.oa30_anim_short
            } else {
                R.raw.oa30_anim_long
            }
        }

    companion object {
        private const val PREF_APP_START_COUNT = "app_start_count"
    }
}
