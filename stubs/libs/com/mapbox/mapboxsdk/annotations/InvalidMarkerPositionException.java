// Stand-in for the map renderer, whose native library has no JVM build.
package com.mapbox.mapboxsdk.annotations;

public class InvalidMarkerPositionException extends RuntimeException {
    public InvalidMarkerPositionException() {
        super("Adding an invalid Marker to a Map. Missing the required position field.");
    }
}
