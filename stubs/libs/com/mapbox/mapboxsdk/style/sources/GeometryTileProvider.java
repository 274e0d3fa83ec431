// Stand-in for the map renderer, whose native library has no JVM build.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface GeometryTileProvider {
    FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel);
}
