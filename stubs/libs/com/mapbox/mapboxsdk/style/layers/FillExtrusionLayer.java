// Stand-in for the map renderer, whose native library has no JVM build: a "fill-extrusion" layer kept as data.
package com.mapbox.mapboxsdk.style.layers;

public class FillExtrusionLayer extends Layer {
    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
