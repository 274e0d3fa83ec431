// Stand-in for the map renderer, whose native library has no JVM build: a finished map picture.
package com.mapbox.mapboxsdk.snapshotter;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapSnapshot {
    private final Bitmap bitmap;
    private final LatLngBounds region;

    MapSnapshot(Bitmap bitmap, LatLngBounds region) {
        this.bitmap = bitmap;
        this.region = region;
    }

    public Bitmap getBitmap() { return bitmap; }

    public LatLngBounds getRegion() { return region; }
}
