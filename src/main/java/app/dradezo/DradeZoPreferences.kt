/*
 * Wraps a private SharedPreferences file holding the audio guide state: whether the guide is
 * active, the currently playing OOI and media ids, and whether the knowledge pages were shown.
 * Each setter writes with apply, so later reads see the value at once while the disk write happens
 * in the background. The companion functions let other code observe changes to this file.
 */
package app.dradezo

import android.content.Context
import android.content.SharedPreferences.OnSharedPreferenceChangeListener

class DradeZoPreferences(val context: Context) {

    private val preferences = context.getSharedPreferences("dradezo_preferences", Context.MODE_PRIVATE)

    /**
     * Returns true if the audio guide status is active.
     */
    fun isDradeZoActive(): Boolean {
        return preferences.getBoolean("dradezo_status_active", false)
    }

    /**
     * Returns the OOI id of the currently playing audio guide.
     */
    fun getCurrentPlayingOoiId(): String? {
        return preferences.getString("dradezo_current_playing_ooi_id", null)
    }

    fun setKnowledgePagesShown(isShown: Boolean) {
        preferences.edit().putBoolean("dradezo_knowledgepages_shown", isShown).apply()
    }

    fun isKnowledgePagesShown(): Boolean {
        return preferences.getBoolean("dradezo_knowledgepages_shown", false)
    }

    /**
     * Writes false rather than removing the key. Because the getter also defaults to false, this
     * reads the same as setKnowledgePagesShown(false).
     */
    fun clearKnowledgePagesShown() {
        preferences.edit().putBoolean("dradezo_knowledgepages_shown", false).apply()
    }

    // Setters

    fun setDradeZoActive(isDradeZoActive: Boolean) {
        preferences.edit().putBoolean("dradezo_status_active", isDradeZoActive).apply()
    }

    /**
     * A null id removes the key, as Editor.putString does for null; the same holds for
     * setCurrentPlayingOoiId.
     */
    fun setCurrentPlayingMediaId(mediaId: String?) {
        preferences.edit().putString("dradezo_current_playing_media_id", mediaId).apply()
    }

    fun setCurrentPlayingOoiId(ooiId: String?) {
        preferences.edit().putString("dradezo_current_playing_ooi_id", ooiId).apply()
    }

    companion object {

        /**
         * A throwaway instance is built only to reach the preferences. getSharedPreferences
         * returns the same object for the same file name within a process, so register and
         * unregister act on one listener set. SharedPreferences holds listeners weakly, so the
         * caller must keep its own reference to the listener.
         */
        @JvmStatic
        fun registerListener(
            context: Context,
            listener: OnSharedPreferenceChangeListener
        ) {
            DradeZoPreferences(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: OnSharedPreferenceChangeListener
        ) {
            DradeZoPreferences(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
