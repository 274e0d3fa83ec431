// Stand-in for the map renderer, whose native library has no JVM build.
package com.mapbox.mapboxsdk.location;

public interface OnLocationClickListener {
    void onLocationComponentClick();
}
