package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine;

import java.util.Collections;
import java.util.List;

/**
 * A vector tile source of a base map: the pattern its tile URLs match, the data sources its tiles
 * are made from (and can be routed on), and the maps counted for royalties when its tiles are used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VectorSource
{
    @JsonProperty("urlRegex")
    private String mUrlRegex;
    @JsonProperty("sources")
    private List<RoutingEngine> mSources;
    @JsonProperty("royalties")
    private List<MapRoyalty> mRoyalties;

    /** A regular expression found in the tile URLs of this source. */
    @JsonProperty("urlRegex")
    public String getUrlRegex()
    {
        return mUrlRegex;
    }

    @JsonProperty("sources")
    public List<RoutingEngine> getSources()
    {
        return mSources != null ? mSources : Collections.<RoutingEngine>emptyList();
    }

    @JsonProperty("royalties")
    public List<MapRoyalty> getRoyalties()
    {
        return mRoyalties != null ? mRoyalties : Collections.<MapRoyalty>emptyList();
    }
}
