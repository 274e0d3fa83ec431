// Stand-in for the map renderer, whose native library has no JVM build: a "background" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
