// Stand-in for the map renderer, whose native library has no JVM build: a "heatmap" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class HeatmapLayer extends Layer {
    public HeatmapLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
