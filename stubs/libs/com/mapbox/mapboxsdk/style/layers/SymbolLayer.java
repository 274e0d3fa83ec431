// Stand-in for the map renderer, whose native library has no JVM build: a "symbol" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
