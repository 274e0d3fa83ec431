package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The settings of the project, e.g. where purchases are offered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmsProjectSettings
{
    @JsonProperty("pointsOfSale")
    private List<PointOfSale> mPointsOfSale;

    @JsonProperty("pointsOfSale")
    public List<PointOfSale> getPointsOfSale()
    {
        return mPointsOfSale != null ? mPointsOfSale : Collections.<PointOfSale>emptyList();
    }

    /**
     * The memberships that can be bought in the app.
     */
    public enum PointOfSale
    {
        @JsonProperty("premium")
        PREMIUM,
        @JsonProperty("pro")
        PRO
    }
}
