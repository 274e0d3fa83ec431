// Stand-in for the map renderer, whose native library has no JVM build: makes a map picture of a
// region; with nothing to render, the picture is the placeholder colour.
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapSnapshotter {
    private static final int PLACEHOLDER_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);

    private final Options options;
    private boolean cancelled;

    /**
     * The context is ignored here, while the real snapshotter uses it to set up its renderer.
     */
    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    public void start(SnapshotReadyCallback callback, ErrorHandler errorHandler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancelled) return;
            if (options.width <= 0 || options.height <= 0) {
                if (errorHandler != null) errorHandler.onError("Invalid snapshot size " + options.width + "x" + options.height);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(PLACEHOLDER_COLOR);
            callback.onSnapshotReady(new MapSnapshot(bitmap, options.region));
        });
    }

    public void cancel() { cancelled = true; }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public interface ErrorHandler {
        void onError(String error);
    }

    public static class Options {
        private final int width;
        private final int height;
        private LatLngBounds region;
        private String styleUri;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withRegion(LatLngBounds region) {
            this.region = region;
            return this;
        }

        /**
         * The style URI is only stored, and start never reads it, whereas the real snapshotter
         * loads and draws this style.
         */
        public Options withStyle(String uri) {
            this.styleUri = uri;
            return this;
        }

        public String getStyleUri() { return styleUri; }
    }
}
