// Stand-in for the map renderer, whose native library has no JVM build: a source whose features
// come from the app's provider; it asks the provider again for regions that were invalidated.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class CustomGeometrySource extends Source {
    private final GeometryTileProvider provider;
    private final List<LatLngBounds> invalidRegions = new ArrayList<>();

    public CustomGeometrySource(String id, GeometryTileProvider provider) {
        super(id);
        this.provider = provider;
    }

    public void invalidateRegion(LatLngBounds bounds) {
        synchronized (invalidRegions) {
            invalidRegions.add(bounds);
        }
    }

    /** Regions invalidated since the last call; the renderer would re-request their tiles. */
    public List<LatLngBounds> takeInvalidRegions() {
        synchronized (invalidRegions) {
            List<LatLngBounds> regions = new ArrayList<>(invalidRegions);
            invalidRegions.clear();
            return regions;
        }
    }

    /** The features the provider gives for the bounds, as the renderer would request them. */
    public List<Feature> querySourceFeatures(LatLngBounds bounds, int zoom) {
        FeatureCollection collection = provider.getFeaturesForBounds(bounds, zoom);
        List<Feature> features = collection != null ? collection.features() : null;
        return features != null ? features : new ArrayList<>();
    }
}
