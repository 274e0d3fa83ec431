// Stand-in for the map renderer, whose native library has no JVM build: a "fill" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
