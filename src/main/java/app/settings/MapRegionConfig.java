package app.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.navigation.R;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.showcase.OAApplication;

import java.io.IOException;
import java.util.Objects;

import app.snippet.ResourceUtilsKt;

/**
 * Region data comes from optional resources looked up by name. Whatever is missing or invalid
 * leaves the field unchanged, which is null if it was never set.
 */
public class MapRegionConfig {

    public final OAApplication application;

    /**
     * The polygon of the region
     */
    public GeoJsonGeometry<?> regionPolygon;

    /**
     * Bounds of the region
     */
    public BoundingBox regionBounds;

    public MapRegionConfig(OAApplication application) {
        this.application = application;
        // Loading in the constructor means the getters already hold the region data once
        // construction finishes.
        loadRegion();
    }

    /**
     * @return The region bounds of the current brand, or {@code null} if none are configured
     */
    public BoundingBox getRegionBounds() {
        return regionBounds;
    }

    /**
     * The default location of the app.
     */
    public ApiLocation getDefaultLocation() {
        // If either coordinate string does not parse as a double, the fixed fallback location is
        // returned instead.
        try {
            //noinspection SpellCheckingInspection
            double latitude = Double.parseDouble(application.getString(R.string.map__latitude));
            //noinspection SpellCheckingInspection
            double longitude = Double.parseDouble(application.getString(R.string.map__longitude));
            return new ApiLocation(latitude, longitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Fallback location
            return new ApiLocation(47.5675, 10.245);
        }
    }

    /**
     * The polygon of the region of the current brand.
     */
    public GeoJsonGeometry<?> getRegionPolygon() {
        return regionPolygon;
    }

    /**
     * Loads the region polygon and the region bounds
     */
    public final void loadRegion() {
        loadRegionPolygon();
        loadRegionBounds();
    }

    /**
     * Whether the app's bundle id is one of the known ones
     */
    public boolean isKnownBundleId() {
        //noinspection SpellCheckingInspection
        String bundleId = application.getString(R.string.app__bundle_id);
        return Objects.equals(bundleId, "com.zendelix.Zendelix") || Objects.equals(bundleId, "com.zendelix.showcase") || Objects.equals(bundleId, "com.Sentres");
    }

    /**
     * Loads {@code this.regionPolygon} from the resources.
     */
    public final void loadRegionPolygon() {
        // A resource id of 0 means the named resource does not exist. Both the coordinates and the
        // type are required to build a polygon.
        int coordinatesId = ResourceUtilsKt.resourceId(application, "map__region_polygon__coordinates", "array");
        int typeId = ResourceUtilsKt.resourceId(application, "map__region_polygon__type", "string");

        if (coordinatesId == 0 || typeId == 0) {
            return;
        }

        ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
        String type = application.getResources().getString(typeId);
        String[] polygonStrings = application.getResources().getStringArray(coordinatesId);

        ObjectNode polygonNode = mapper.createObjectNode();
        polygonNode.put("type", type);

        ArrayNode coordinatesArray = mapper.createArrayNode();
        // Each array entry is parsed as one standalone JSON value and becomes one element of
        // "coordinates". Entries that fail to parse are dropped, and the rest are kept. With type
        // "Polygon" and one entry holding a ring, the result is
        // {"type":"Polygon","coordinates":[ring]}.
        for (String coordinatesString : polygonStrings) {
            try {
                JsonNode jsonNode = mapper.readTree(coordinatesString);
                coordinatesArray.add(jsonNode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        polygonNode.set("coordinates", coordinatesArray);

        GeoJsonGeometry<?> polygon = mapper.convertValue(polygonNode, GeoJsonGeometry.class);

        // Don't override with empty polygons
        if (polygon == null || polygon.isEmpty()) {
            return;
        }

        this.regionPolygon = polygon;
    }

    /**
     * Loads {@code this.regionBounds} from a south west and a north east location in the resources.
     */
    public final void loadRegionBounds() {
        int regionBoundsId = ResourceUtilsKt.resourceId(application, "map__region_bounds", "array");
        if (regionBoundsId == 0) {
            return;
        }

        String[] locationStrings = application.getResources().getStringArray(regionBoundsId);
        ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
        // Exactly two entries are expected, south-west first and north-east second, each a JSON
        // ApiLocation. Any other count or a parse failure leaves the previous bounds in place.
        if (locationStrings.length == 2) {
            try {
                ApiLocation southWest = mapper.readValue(locationStrings[0], ApiLocation.class);
                ApiLocation northEast = mapper.readValue(locationStrings[1], ApiLocation.class);
                this.regionBounds = BoundingBox.builder()
                        .southWest(southWest)
                        .northEast(northEast)
                        .build();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
