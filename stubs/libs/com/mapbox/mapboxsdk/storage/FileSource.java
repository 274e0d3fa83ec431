// Stand-in for the map renderer, whose native library has no JVM build: where the map's cache and
// offline data live. The chosen folder is kept in the app's preferences.
package com.mapbox.mapboxsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.mapbox.mapboxsdk.Mapbox;

import java.io.File;

public class FileSource {
    private static final String PREFS = "MapboxSharedPreferences";
    private static final String KEY_PATH = "fileSourceResourcesCachePath";

    public static String getResourcesCachePath(Context context) {
        String path = prefs(context).getString(KEY_PATH, null);
        return path != null && isUsable(path) ? path : context.getFilesDir().getAbsolutePath();
    }

    /** Switches the cache folder; the callback tells whether the folder can be used. */
    public static void setResourcesCachePath(String path, ResourcesCachePathChangeCallback callback) {
        Context context = Mapbox.getApplicationContext();
        if (context == null) {
            callback.onError("Mapbox has not been initialised");
        } else if (path.equals(getResourcesCachePath(context))) {
            callback.onSuccess(path);
        } else if (!isUsable(path)) {
            callback.onError("Path is not writable: " + path);
        } else {
            prefs(context).edit().putString(KEY_PATH, path).apply();
            callback.onSuccess(path);
        }
    }

    private static boolean isUsable(String path) {
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface ResourcesCachePathChangeCallback {
        void onSuccess(String path);

        void onError(String message);
    }
}
