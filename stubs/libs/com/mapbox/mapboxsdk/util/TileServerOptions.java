// Stand-in for the map renderer, whose native library has no JVM build: settings of the tile server.
package com.mapbox.mapboxsdk.util;

public class TileServerOptions {
    private boolean apiKeyRequired;

    public TileServerOptions setApiKeyRequired(boolean apiKeyRequired) {
        this.apiKeyRequired = apiKeyRequired;
        return this;
    }

    public boolean getApiKeyRequired() { return apiKeyRequired; }
}
