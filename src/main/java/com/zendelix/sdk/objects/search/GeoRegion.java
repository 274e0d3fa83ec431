/*
 * Holds a region returned by the region search, read from JSON: its id, title and bounding box.
 * Unknown properties are ignored, and any field missing from the JSON stays null.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A region found by the region search: id, title and bounding box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoRegion
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("title")
    private String mTitle;
    /**
     * Read from the JSON "bbox" property.
     */
    @JsonProperty("bbox")
    private BoundingBox mBbox;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("bbox")
    public BoundingBox getBbox()
    {
        return mBbox;
    }
}
