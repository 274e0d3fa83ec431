// Stand-in for the map renderer, whose native library has no JVM build: what the location component starts with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

/**
 * Only the style, the engine flag and the options are kept, while the SDK's builder also takes a
 * location engine, an engine request and a style resource.
 */
public class LocationComponentActivationOptions {
    final Style style;
    final boolean useDefaultLocationEngine;
    final LocationComponentOptions options;

    LocationComponentActivationOptions(Builder builder) {
        style = builder.style;
        useDefaultLocationEngine = builder.useDefaultLocationEngine;
        options = builder.options;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public static class Builder {
        private final Context context;
        private final Style style;
        private boolean useDefaultLocationEngine = true;
        private LocationComponentOptions options;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder useDefaultLocationEngine(boolean use) {
            useDefaultLocationEngine = use;
            return this;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.options = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            if (style == null || !style.isFullyLoaded()) {
                throw new IllegalArgumentException("Style in LocationComponentActivationOptions isn't fully loaded.");
            }
            if (options == null) options = LocationComponentOptions.builder(context).build();
            return new LocationComponentActivationOptions(this);
        }
    }
}
