package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for GeoJSON objects: length, merging features and normalising to a feature collection.
 */
public final class GeoJsonUtils
{
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private GeoJsonUtils()
    { }

    /** The length along all positions of the object in meters (great-circle distance). */
    public static double length(GeoJson geoJson)
    {
        if (geoJson == null)
        {
            return 0;
        }
        return length(geoJson.joinedCoordinates());
    }

    static double length(List<ApiLocation> coordinates)
    {
        double length = 0;
        for (int i = 1; i < coordinates.size(); i++)
        {
            length += distance(coordinates.get(i - 1), coordinates.get(i));
        }
        return length;
    }

    /** The great-circle distance between two positions in meters. */
    static double distance(ApiLocation from, ApiLocation to)
    {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Joins the features into one line string feature. A position that repeats the end of the
     * previous feature is taken once. The properties of the first feature are kept; "times" are
     * joined the same way when every feature has one time per position.
     */
    public static GeoJsonFeature merge(List<GeoJsonFeature> features)
    {
        List<ApiLocation> coordinates = new ArrayList<>();
        ArrayNode times = JsonNodeFactory.instance.arrayNode();
        boolean timesComplete = !features.isEmpty();
        for (GeoJsonFeature feature : features)
        {
            List<ApiLocation> featureCoordinates = feature.joinedCoordinates();
            JsonNode featureTimes = feature.getProperties() != null ? feature.getProperties().get("times") : null;
            timesComplete = timesComplete && featureTimes != null && featureTimes.size() == featureCoordinates.size();
            for (int i = 0; i < featureCoordinates.size(); i++)
            {
                ApiLocation location = featureCoordinates.get(i);
                if (i == 0 && !coordinates.isEmpty() && coordinates.get(coordinates.size() - 1).equals(location))
                {
                    continue;
                }
                coordinates.add(location);
                if (timesComplete)
                {
                    times.add(featureTimes.get(i));
                }
            }
        }
        ObjectNode properties = features.isEmpty() || features.get(0).getProperties() == null
            ? null : features.get(0).getProperties().deepCopy();
        if (properties != null)
        {
            properties.remove("times");
        }
        if (timesComplete)
        {
            if (properties == null)
            {
                properties = JsonNodeFactory.instance.objectNode();
            }
            properties.set("times", times);
        }
        return LineString.builder().coordinates(coordinates).build().asFeature(properties);
    }

    /** The object as a feature collection: a collection as it is, a feature or geometry wrapped. */
    public static GeoJsonFeatureCollection normalize(GeoJson geoJson)
    {
        if (geoJson instanceof GeoJsonFeatureCollection)
        {
            return (GeoJsonFeatureCollection) geoJson;
        }
        List<GeoJsonFeature> features = Collections.emptyList();
        if (geoJson instanceof GeoJsonFeature)
        {
            features = Collections.singletonList((GeoJsonFeature) geoJson);
        }
        else if (geoJson instanceof GeoJsonGeometry)
        {
            features = Collections.singletonList(((GeoJsonGeometry<?>) geoJson).asFeature());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }
}
