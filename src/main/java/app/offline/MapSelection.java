package app.offline;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.objects.project.map.VectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import maplayers.MapLayer;
import maplayers.RasterLayer;

/**
 * The map the user has selected: a base map, its style and the overlays switched on. It names the
 * style to load from the API server, the layers to show and the zoom range, and tells whether the
 * map can be saved for offline use.
 */
public class MapSelection {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM_RASTER = 18;
    private static final int MAX_ZOOM_VECTOR = 20;

    private final String host;
    private final String language;
    private final String fallbackLanguage;
    private final BaseMap baseMap;
    private final BaseMapStyle baseMapStyle;
    private final List<BaseMapOverlay> overlays;

    public MapSelection(Context context, String language, String fallbackLanguage, BaseMap baseMap,
                                 BaseMapStyle baseMapStyle, List<BaseMapOverlay> overlays) {
        Configuration configuration = ManifestReader.INSTANCE.getConfiguration(context);
        Configuration.ApiServer server = configuration != null ? configuration.getApiServer() : null;
        this.host = (server != null ? server : Configuration.ApiServer.production()).getValue();
        this.language = language;
        this.fallbackLanguage = fallbackLanguage;
        this.baseMap = baseMap;
        this.baseMapStyle = baseMapStyle;
        this.overlays = overlays != null ? overlays : Collections.emptyList();
    }

    /** The selection of the selector's maps whose style URL is the given one, or null. */
    public static MapSelection findByUri(Application application, MapSelector selector, String uri) {
        for (BaseMap map : selector.getMaps()) {
            List<BaseMapStyle> styles = new ArrayList<>(map.getStyles() != null ? map.getStyles() : Collections.emptyList());
            styles.add(null);
            for (BaseMapStyle style : styles) {
                MapSelection candidate = selector.createSelection(application, map, style, Collections.emptyList());
                if (candidate.getStyleUrl(application).equals(uri)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public BaseMap getBaseMap() { return baseMap; }

    public BaseMapStyle getBaseMapStyle() { return baseMapStyle; }

    public List<BaseMapOverlay> getOverlays() { return overlays; }

    public String getMapName() { return baseMap.getName(); }

    /** The copyright lines of the selected base map; null when it has none. */
    public Set<AttributionEntry> getAttributions() { return baseMap.getAttributions(); }

    public String getTitle() { return baseMap.getName(); }

    /** The vector tile sources of the selected base map. */
    public List<VectorSource> getVectorSources() { return baseMap.getVectorSources(); }

    /** The royalties of each vector source, by the pattern of its tile URLs, in the base map's order. */
    public Map<String, List<MapRoyalty>> getSourceRoyalties() {
        Map<String, List<MapRoyalty>> royalties = new LinkedHashMap<>();
        for (VectorSource source : getVectorSources()) {
            if (source.getUrlRegex() != null && !source.getRoyalties().isEmpty()) {
                royalties.put(source.getUrlRegex(), source.getRoyalties());
            }
        }
        return royalties;
    }

    public boolean isRaster() { return baseMap.getType() == BaseMap.MapType.RASTER; }

    /** Satellite imagery is dark, so map text and controls drawn on it are light. */
    public boolean isDark(Context context) {
        return baseMapStyle != null && baseMapStyle.getStyleName() == BaseMapStyle.Name.SATELLITE;
    }

    public int getMinZoom() { return MIN_ZOOM; }

    public int getMaxZoom() { return isRaster() ? MAX_ZOOM_RASTER : MAX_ZOOM_VECTOR; }

    /** The style document of this map, its style and overlays on the API server, in the user's language. */
    public String getStyleUrl(Context context) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(host)
                .appendPath("map").appendPath("styles").appendPath(baseMap.getName());
        if (baseMapStyle != null && baseMapStyle.getStyleName() != null) {
            builder.appendQueryParameter("style", baseMapStyle.getStyleName().getRawValue());
        }
        for (BaseMapOverlay overlay : overlays) {
            if (overlay.getOverlayName() != null) builder.appendQueryParameter("overlay", overlay.getOverlayName().getRawValue());
        }
        builder.appendQueryParameter("lang", language);
        if (fallbackLanguage != null) builder.appendQueryParameter("fallbackLang", fallbackLanguage);
        return builder.build().toString();
    }

    public Style.Builder createStyle(Context context) {
        return new Style.Builder().fromUri(getStyleUrl(context));
    }

    /** The base map's layer, then one layer per active overlay. */
    public List<MapLayer> getLayers() {
        List<MapLayer> layers = new ArrayList<>();
        if (isRaster()) {
            layers.add(new RasterLayer(baseMap.getName(), Collections.singletonList(new RasterLayer.TileRange(getMinZoom(), getMaxZoom()))));
        } else {
            layers.add(new MapLayer(baseMap.getName(), MapLayer.Type.VECTOR));
        }
        for (BaseMapOverlay overlay : overlays) {
            String name = overlay.getOverlayName() != null ? overlay.getOverlayName().getRawValue() : null;
            layers.add(new MapLayer(name, MapLayer.Type.VECTOR));
        }
        return layers;
    }

    public boolean hasLayers() { return !getLayers().isEmpty(); }

    /** The offline map matching this selection, or null when the base map cannot be saved offline. */
    public OfflineMapConfig getOfflineMap() {
        if (!baseMap.isAvailableForOffline()) {
            return null;
        }
        return OfflineMapConfig.builder().name(baseMap.getName())
                .style(baseMapStyle != null ? baseMapStyle.getStyleName() : null).build();
    }

    public boolean isOfflineMap() { return getOfflineMap() != null; }

    public boolean isOfflineSavable() {
        return baseMap.isAvailableForOffline() && (baseMapStyle == null || baseMapStyle.isAvailableForOffline());
    }

    /** Whether this map's data is kept on the device: the map and its style are saved for offline use. */
    public boolean isDownloaded() { return isOfflineSavable(); }

    /** Whether this map's data may stay on the device without a membership: the map needs no pro or pay feature. */
    public boolean isLocal() {
        return baseMap.getProFeature() == null && (baseMap.getPayFeature() == null || baseMap.getPayFeature().isEmpty());
    }

    /** Sets the map's zoom range to this map's. */
    public void initialize(Application application, MapboxMap mapboxMap) {
        mapboxMap.setMinZoomPreference(getMinZoom());
        mapboxMap.setMaxZoomPreference(getMaxZoom());
    }

    /** Shows the style layers of the active overlays and hides those of the base map's other overlays. */
    public void applyLayers(MapboxMap mapboxMap, Context context) {
        Style style = mapboxMap.getStyle();
        if (style == null || baseMap.getOverlays() == null) {
            return;
        }
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            if (overlay.getOverlayName() == null) continue;
            String prefix = overlay.getOverlayName().getRawValue();
            String visibility = overlays.contains(overlay) ? "visible" : "none";
            for (Layer layer : style.getLayers()) {
                if (layer.getId().startsWith(prefix)) {
                    layer.setProperties(PropertyFactory.visibility(visibility));
                }
            }
        }
    }
}
