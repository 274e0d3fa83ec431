package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

import java.util.Collections;
import java.util.List;

/**
 * The routes found between the requested points, one per routing source, as GeoJSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutingAnswer
{
    @JsonProperty("routes")
    private List<GeoJsonFeatureCollection> mRoutes;

    @JsonProperty("routes")
    public List<GeoJsonFeatureCollection> getRoutes()
    {
        return mRoutes != null ? mRoutes : Collections.<GeoJsonFeatureCollection>emptyList();
    }
}
