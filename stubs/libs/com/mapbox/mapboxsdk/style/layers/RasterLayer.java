// Stand-in for the map renderer, whose native library has no JVM build: a "raster" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
