/*
 * Declares keyed string, int and timestamp settings with removal and clearing; getInt takes its
 * fallback value, and each write or removal returns a boolean.
 */
package com.zendelix.sdk.api.sync.store.settings;

/**
 * Settings and timestamps of one repository's sync.
 */
public interface SyncEngineSettingsStore {
    boolean putString(String key, String value);

    String getString(String key);

    boolean putInt(String key, int value);

    int getInt(String key, int defaultValue);

    boolean removeSetting(String key);

    boolean clearSettings();

    String getTimestamp(String key);

    boolean putTimestamp(String key, String timestamp);
}
