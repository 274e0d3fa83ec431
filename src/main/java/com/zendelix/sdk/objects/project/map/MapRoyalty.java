/*
 * Holds the id and URL template of a map whose use is counted for royalties, as read from JSON;
 * VectorSource lists these under "royalties".
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A map whose use is counted for royalties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapRoyalty
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("templateUrl")
    private String mTemplateUrl;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("templateUrl")
    public String getTemplateUrl()
    {
        return mTemplateUrl;
    }
}
