// Stand-in for the map renderer, whose native library has no JVM build: a "circle" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
