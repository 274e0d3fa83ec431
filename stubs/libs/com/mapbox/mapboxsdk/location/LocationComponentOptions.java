// Stand-in for the map renderer, whose native library has no JVM build: how the location puck looks and tracks.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    final int foregroundDrawable;
    final boolean enableStaleState;
    final long staleStateTimeout;
    final boolean trackingGesturesManagement;
    final float trackingInitialMoveThreshold;
    final float trackingMultiFingerMoveThreshold;

    LocationComponentOptions(Builder builder) {
        foregroundDrawable = builder.foregroundDrawable;
        enableStaleState = builder.enableStaleState;
        staleStateTimeout = builder.staleStateTimeout;
        trackingGesturesManagement = builder.trackingGesturesManagement;
        trackingInitialMoveThreshold = builder.trackingInitialMoveThreshold;
        trackingMultiFingerMoveThreshold = builder.trackingMultiFingerMoveThreshold;
    }

    /**
     * The context is ignored and every field starts at this builder's defaults, while the SDK's
     * builder(context) loads its defaults from the library's style resources through that context.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public int foregroundDrawable() { return foregroundDrawable; }

    public long staleStateTimeout() { return staleStateTimeout; }

    public float trackingInitialMoveThreshold() { return trackingInitialMoveThreshold; }

    public static class Builder {
        private int foregroundDrawable;
        private boolean enableStaleState = true;
        private long staleStateTimeout = 30000;
        private boolean trackingGesturesManagement;
        private float trackingInitialMoveThreshold;
        private float trackingMultiFingerMoveThreshold;

        public Builder foregroundDrawable(int drawableRes) {
            foregroundDrawable = drawableRes;
            return this;
        }

        public Builder enableStaleState(boolean enabled) {
            enableStaleState = enabled;
            return this;
        }

        public Builder staleStateTimeout(long timeoutMs) {
            staleStateTimeout = timeoutMs;
            return this;
        }

        public Builder trackingGesturesManagement(boolean enabled) {
            trackingGesturesManagement = enabled;
            return this;
        }

        public Builder trackingInitialMoveThreshold(float thresholdPx) {
            trackingInitialMoveThreshold = thresholdPx;
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float thresholdPx) {
            trackingMultiFingerMoveThreshold = thresholdPx;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
