// Stand-in for the map renderer, whose native library has no JVM build: a "line" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
