package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

/**
 * The way attributes (way types, surfaces) along a line, as features of the line's parts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WayAttributes
{
    @JsonProperty("geoJson")
    private GeoJsonFeatureCollection mGeoJson;

    @JsonProperty("geoJson")
    public GeoJsonFeatureCollection getGeoJson()
    {
        return mGeoJson;
    }
}
