// Stand-in for the map renderer, whose native library has no JVM build: a vector, raster or other
// tile source read from a style, kept with its type and URL.
package com.mapbox.mapboxsdk.style.sources;

public class TileSetSource extends Source {
    private final String type;
    private final String url;

    public TileSetSource(String id, String type, String url) {
        super(id);
        this.type = type;
        this.url = url;
    }

    public String getType() { return type; }

    public String getUrl() { return url; }
}
