/*
 * Receives the result of moving the offline resource cache to the folder picked in a settings
 * list. Success needs no action; an error is shown as a toast in developer mode, and then the list
 * goes back to the path in use.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;

import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.showcase.OAApplication;

import app.settings.DeveloperSettings;

public class OfflineDirectoryCallback implements FileSource.ResourcesCachePathChangeCallback {
    private final PreferenceFragment fragment;
    private final ListPreference pref;

    OfflineDirectoryCallback(PreferenceFragment fragment, final ListPreference pref) {
        this.fragment = fragment;
        this.pref = pref;
    }

    @Override
    public void onSuccess(@NonNull String currentPath) { }

    @Override
    public void onError(@NonNull String message) {
        Context context = fragment.getContext();
        // The callback can arrive after the fragment has been detached, and with no context there
        // is nothing to show or look up, so it returns early.
        if (context == null) return;

        DeveloperSettings appServices = OAApplication.getAppServices(context);
        if (appServices != null && appServices.isDeveloperModeActive()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        // Reset the selection to the path that is actually in use
        pref.setValue(FileSource.getResourcesCachePath(context));
    }
}
