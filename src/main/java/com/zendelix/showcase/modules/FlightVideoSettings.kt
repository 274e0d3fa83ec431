/*
 * Stores flight video options in a private SharedPreferences file: a predefined music name and
 * title, a YouTube upload flag and a one-minute video flag. Each setter reads the stored value
 * first and writes with apply only when it differs, so writes are asynchronous and an unchanged
 * value causes no write. The companion functions give Java callers static reads, building a fresh
 * wrapper per call, and a missing music name reads as "Random".
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.SharedPreferences

class FlightVideoSettings(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(
            "flight_video_settings",
            Context.MODE_PRIVATE
    )

    fun getPredefinedMusicName(): String? {
        return preferences.getString("PREDEFINED_MUSIC_NAME", null)
    }

    fun getPredefinedMusicTitle(): String? {
        return preferences.getString("PREDEFINED_MUSIC_TITLE", null)
    }

    fun setPredefinedMusicName(value: String?) {
        // A null value matches an absent key, and writing null through putString removes the key,
        // so setting null clears the stored name.
        if (value != getPredefinedMusicName()) {
            preferences.edit().putString("PREDEFINED_MUSIC_NAME", value).apply()
        }
    }

    fun setPredefinedMusicTitle(value: String?) {
        if (value != getPredefinedMusicTitle()) {
            preferences.edit().putString("PREDEFINED_MUSIC_TITLE", value).apply()
        }
    }

    fun setUploadToYoutube(value: Boolean) {
        if (value != preferences.getBoolean("UPLOAD_TO_YOUTUBE", false)) {
            preferences.edit().putBoolean("UPLOAD_TO_YOUTUBE", value).apply()
        }
    }

    fun setOneMinuteVideoEnabled(value: Boolean) {
        if (value != getOneMinuteVideoEnabled()) {
            preferences.edit().putBoolean("ENABLE_ONE_MINUTE_VIDEO", value).apply()
        }
    }

    fun getOneMinuteVideoEnabled(): Boolean {
        return preferences.getBoolean("ENABLE_ONE_MINUTE_VIDEO", false)
    }

    fun clearAll() {
        // Removes every key in this file, after which both flags read false and both strings read
        // null.
        preferences.edit().clear().apply()
    }

    companion object {

        @JvmStatic
        fun readPredefinedMusicName(context: Context): String {
            return FlightVideoSettings(context).getPredefinedMusicName() ?: "Random"
        }

        @JvmStatic
        fun readPredefinedMusicTitle(context: Context): String? {
            return FlightVideoSettings(context).getPredefinedMusicTitle()
        }

        @JvmStatic
        fun readOneMinuteVideoEnabled(context: Context): Boolean {
            return FlightVideoSettings(context).getOneMinuteVideoEnabled()
        }
    }
}
