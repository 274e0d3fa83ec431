// Stand-in for the map renderer, whose native library has no JVM build: the renderer's process-wide
// entry point (application context, tile server options, connectivity override).
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.util.TileServerOptions;

public final class Mapbox {
    private static Mapbox instance;

    private final Context context;
    private final TileServerOptions tileServerOptions;
    private Boolean connected;

    private Mapbox(Context context, TileServerOptions options) {
        this.context = context;
        this.tileServerOptions = options;
    }

    public static synchronized Mapbox getInstance(Context context, TileServerOptionsConfigurator configurator) {
        if (instance == null) {
            TileServerOptions options = new TileServerOptions();
            if (configurator != null) options = configurator.configure(options);
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new Mapbox(app, options);
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance != null ? instance.context : null;
    }

    public static TileServerOptions getTileServerOptions() {
        return instance != null ? instance.tileServerOptions : null;
    }

    /** True or false forces the state; null goes back to the system's. */
    public static synchronized void setConnected(Boolean connected) {
        if (instance != null) instance.connected = connected;
    }

    public static synchronized Boolean isConnected() {
        return instance != null && instance.connected != null ? instance.connected : Boolean.TRUE;
    }

    public interface TileServerOptionsConfigurator {
        TileServerOptions configure(TileServerOptions options);
    }
}
