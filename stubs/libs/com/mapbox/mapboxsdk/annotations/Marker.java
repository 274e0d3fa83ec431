// Stand-in for the map renderer, whose native library has no JVM build: a point marker kept by the map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private long id = -1;
    private LatLng position;
    private String title;
    private String snippet;
    private Icon icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public LatLng getPosition() { return position; }

    /**
     * These setters only store the value here; the library's Marker also updates the marker on the
     * map it was added to.
     */
    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) { this.icon = icon; }

    @Override
    public String toString() {
        return "Marker [position[" + position + "]]";
    }
}
