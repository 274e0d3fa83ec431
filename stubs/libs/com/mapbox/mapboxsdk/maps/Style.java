// Stand-in for the map renderer, whose native library has no JVM build: a map style kept as data.
// Layers and sources of a JSON style are read into layer and source objects; nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSetSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final Builder builder;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private boolean fullyLoaded;

    Style(Builder builder) {
        this.builder = builder;
        if (builder.json != null) {
            readJson(builder.json);
        }
        for (Source source : builder.sources) addSource(source);
        for (Layer layer : builder.layers) addLayer(layer);
        images.putAll(builder.images);
    }

    private void readJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject sourceObjects = root.optJSONObject("sources");
            if (sourceObjects != null) {
                for (Iterator<String> it = sourceObjects.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONObject source = sourceObjects.getJSONObject(id);
                    // Every source becomes a TileSetSource, whatever its type, and only its url is
                    // read. The real style builds the matching source class, such as a GeoJSON
                    // source with its data.
                    addSource(new TileSetSource(id, source.optString("type"), source.optString("url", null)));
                }
            }
            JSONArray layerArray = root.optJSONArray("layers");
            for (int i = 0; layerArray != null && i < layerArray.length(); i++) {
                JSONObject object = layerArray.getJSONObject(i);
                Layer layer = createLayer(object.optString("type"), object.getString("id"), object.optString("source", null));
                if (object.has("minzoom")) layer.setMinZoom((float) object.getDouble("minzoom"));
                if (object.has("maxzoom")) layer.setMaxZoom((float) object.getDouble("maxzoom"));
                JSONObject layout = object.optJSONObject("layout");
                if (layout != null && layout.has("visibility")) {
                    layer.setProperties(PropertyFactory.visibility(layout.getString("visibility")));
                }
                layers.add(layer);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid style JSON", e);
        }
    }

    private static Layer createLayer(String type, String id, String sourceId) {
        switch (type) {
            case "circle": return new CircleLayer(id, sourceId);
            case "fill-extrusion": return new FillExtrusionLayer(id, sourceId);
            case "fill": return new FillLayer(id, sourceId);
            case "heatmap": return new HeatmapLayer(id, sourceId);
            case "line": return new LineLayer(id, sourceId);
            case "symbol": return new SymbolLayer(id, sourceId);
            case "raster": return new RasterLayer(id, sourceId);
            // Any other type, such as hillshade, or a missing type, yields a BackgroundLayer here
            // rather than the real layer class.
            default: return new BackgroundLayer(id, sourceId);
        }
    }

    public String getUri() { return builder.uri != null ? builder.uri : ""; }

    public String getJson() { return builder.json != null ? builder.json : ""; }

    public boolean isFullyLoaded() { return fullyLoaded; }

    void setFullyLoaded(boolean loaded) { fullyLoaded = loaded; }

    public Source getSource(String id) { return sources.get(id); }

    public List<Source> getSources() { return new ArrayList<>(sources.values()); }

    public void addSource(Source source) {
        // The real style reports a duplicate source id with CannotAddSourceException rather than
        // IllegalStateException.
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public boolean removeSource(String sourceId) { return sources.remove(sourceId) != null; }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) return layer;
        }
        return null;
    }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public void addLayer(Layer layer) {
        // A layer whose id already exists silently replaces the old one and moves to the top. The
        // real style throws CannotAddLayerException instead.
        removeLayer(layer.getId());
        layers.add(layer);
    }

    public void addLayerBelow(Layer layer, String below) {
        removeLayer(layer.getId());
        Layer other = getLayer(below);
        layers.add(other != null ? layers.indexOf(other) : layers.size(), layer);
    }

    public boolean removeLayer(String layerId) {
        Layer layer = getLayer(layerId);
        return layer != null && layers.remove(layer);
    }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public Bitmap getImage(String name) { return images.get(name); }

    public void removeImage(String name) { images.remove(name); }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;
        private String json;
        private final List<Source> sources = new ArrayList<>();
        private final List<Layer> layers = new ArrayList<>();
        private final Map<String, Bitmap> images = new LinkedHashMap<>();

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder fromJson(String json) {
            this.json = json;
            return this;
        }

        public Builder withSource(Source source) {
            sources.add(source);
            return this;
        }

        public Builder withLayer(Layer layer) {
            layers.add(layer);
            return this;
        }

        public Builder withImage(String id, Bitmap image) {
            images.put(id, image);
            return this;
        }

        public String getUri() { return uri; }

        public String getJson() { return json; }

        Style build() { return new Style(this); }
    }
}
