// Stand-in for the map renderer, whose native library has no JVM build: a marker image.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final String id;
    private final Bitmap bitmap;

    Icon(String id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public String getId() { return id; }

    public Bitmap getBitmap() { return bitmap; }
}
