// Stand-in for the map renderer, whose native library has no JVM build: a style layer kept as data
// (id, source, zoom range, properties, filter).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    /**
     * Properties are only held in this map, keyed by name so a later value replaces an earlier
     * one; the real layer passes them to the native renderer.
     */
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private float minZoom = 0f;
    private float maxZoom = 24f;
    private Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    public PropertyValue<?> getProperty(String name) { return properties.get(name); }

    public PropertyValue<String> getVisibility() {
        PropertyValue<?> value = properties.get("visibility");
        return new PropertyValue<>("visibility", value != null ? String.valueOf(value.value) : "visible");
    }

    public float getMinZoom() { return minZoom; }

    public void setMinZoom(float minZoom) { this.minZoom = minZoom; }

    public float getMaxZoom() { return maxZoom; }

    public void setMaxZoom(float maxZoom) { this.maxZoom = maxZoom; }

    public void setFilter(Expression filter) { this.filter = filter; }

    public Expression getFilter() { return filter; }
}
