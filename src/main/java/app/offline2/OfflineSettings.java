/*
 * Keeps the offline switches as booleans in one private SharedPreferences file. Callers reach it
 * either through the static helpers, which take a Context, or through an instance that holds the
 * preferences. Both paths open the file through the application context, so they read and write
 * the same values. Each setter calls apply(), which updates the in-memory values at once and
 * writes to disk in the background; registered change listeners hear each written key. Offline
 * mode, saved offline data and the rectangle read false until set, while every other switch reads
 * true.
 */
package app.offline2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The offline-mode switches, kept in their own preferences file so listeners see only these keys.
 */
public class OfflineSettings {

    /**
     * Every key below lives only in this file, so a new name would bring all switches back to
     * their defaults.
     */
    private static final String PREFS_NAME = "offline_settings";
    private static final String KEY_OFFLINE_MODE = "offline_mode";
    private static final String KEY_HAS_OFFLINE_DATA = "has_offline_data";
    private static final String KEY_OFFLINE_MAPS = "offline_maps";
    private static final String KEY_OFFLINE_RECTANGLE = "offline_rectangle";
    private static final String KEY_MY_MAP = "my_map";
    private static final String KEY_NEARBY = "nearby";
    private static final String KEY_INTERACTIVE_ELEMENTS = "interactive_elements";
    private static final String KEY_PELVANIX = "pelvanix";
    private static final String KEY_DRADEZO = "dradezo";
    private static final String KEY_AUTO_SWITCH = "auto_switch";

    /**
     * Taken from the same file as the static helpers, so an instance and the static calls see each
     * other's writes.
     */
    private final SharedPreferences prefs;

    public OfflineSettings(Context context) {
        prefs = prefs(context);
    }

    /**
     * Android returns one shared SharedPreferences object per file name within a process, so a
     * listener registered through any helper hears changes made through any instance.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOfflineModeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_OFFLINE_MODE, false);
    }

    /** Offline data has been saved on this device. */
    public static boolean isAvailable(Context context) {
        return prefs(context).getBoolean(KEY_HAS_OFFLINE_DATA, false);
    }

    /** Saved offline maps are drawn on the map. */
    public static boolean isShownOnMap(Context context) {
        // Reads the same key and default as isOfflineMapsEnabled, so both answer alike.
        return prefs(context).getBoolean(KEY_OFFLINE_MAPS, true);
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds registered listeners only weakly, so the caller must keep its
        // own reference to the listener and should pair this with unregisterListener.
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Clears every switch; offline mode is then set to the given value. */
    public void reset(boolean offlineModeEnabled) {
        // The editor applies clear() before its puts, whatever their order in the chain, so
        // offline mode survives. After the reset every other key reads its default again: offline
        // maps and my map read true, while saved data and the rectangle read false.
        prefs.edit().clear().putBoolean(KEY_OFFLINE_MODE, offlineModeEnabled).apply();
    }

    public boolean isOfflineModeEnabled() {
        return prefs.getBoolean(KEY_OFFLINE_MODE, false);
    }

    public void setOfflineModeEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_OFFLINE_MODE, enabled).apply();
    }

    public void setHasOfflineData(boolean hasOfflineData) {
        prefs.edit().putBoolean(KEY_HAS_OFFLINE_DATA, hasOfflineData).apply();
    }

    public boolean isOfflineMapsEnabled() {
        return prefs.getBoolean(KEY_OFFLINE_MAPS, true);
    }

    public void setOfflineMapsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_OFFLINE_MAPS, enabled).apply();
    }

    public boolean isOfflineRectangleEnabled() {
        return prefs.getBoolean(KEY_OFFLINE_RECTANGLE, false);
    }

    public void setOfflineRectangleEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_OFFLINE_RECTANGLE, enabled).apply();
    }

    public boolean isMyMapEnabled() {
        return prefs.getBoolean(KEY_MY_MAP, true);
    }

    public void setMyMapEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MY_MAP, enabled).apply();
    }

    public boolean isNearbyEnabled() {
        return prefs.getBoolean(KEY_NEARBY, true);
    }

    public void setNearbyEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NEARBY, enabled).apply();
    }

    public boolean isInteractiveElementsEnabled() {
        return prefs.getBoolean(KEY_INTERACTIVE_ELEMENTS, true);
    }

    public void setInteractiveElementsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_INTERACTIVE_ELEMENTS, enabled).apply();
    }

    public boolean isPelvaNixEnabled() {
        return prefs.getBoolean(KEY_PELVANIX, true);
    }

    public void setPelvaNixEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PELVANIX, enabled).apply();
    }

    public boolean isDradeZoEnabled() {
        return prefs.getBoolean(KEY_DRADEZO, true);
    }

    public void setDradeZoEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_DRADEZO, enabled).apply();
    }

    /** Switch to a saved offline map when it covers the area being shown. */
    public boolean isAutoSwitchEnabled() {
        // No setter writes this key here, so it reads true unless it is written elsewhere in the
        // same file.
        return prefs.getBoolean(KEY_AUTO_SWITCH, true);
    }
}
