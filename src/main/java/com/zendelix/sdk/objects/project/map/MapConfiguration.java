/*
 * Holds the project's map setup as read from JSON: its base maps, a fallback language code, the
 * pay features and the ids of maps counted for royalties. Every list getter gives an empty list in
 * place of null. getPayFeatureForId searches the pay features through that getter.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The maps of the project, the features sold for them, and the maps counted for royalties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapConfiguration
{
    @JsonProperty("maps")
    private List<BaseMap> mMaps;
    @JsonProperty("fallbackLanguageCode")
    private String mFallbackLanguageCode;
    /**
     * Each entry carries an id and a purchased flag; getPayFeatureForId searches these.
     */
    @JsonProperty("payFeatures")
    private List<PayFeature> mPayFeatures;
    @JsonProperty("mapRoyaltyCandidates")
    private List<String> mMapRoyaltyCandidates;

    @JsonProperty("maps")
    public List<BaseMap> getMaps()
    {
        return mMaps != null ? mMaps : Collections.<BaseMap>emptyList();
    }

    @JsonProperty("fallbackLanguageCode")
    public String getFallbackLanguageCode()
    {
        return mFallbackLanguageCode;
    }

    @JsonProperty("payFeatures")
    public List<PayFeature> getPayFeatures()
    {
        return mPayFeatures != null ? mPayFeatures : Collections.<PayFeature>emptyList();
    }

    @JsonProperty("mapRoyaltyCandidates")
    public List<String> getMapRoyaltyCandidates()
    {
        return mMapRoyaltyCandidates != null ? mMapRoyaltyCandidates : Collections.<String>emptyList();
    }

    /** The pay feature with the id, or null. */
    public PayFeature getPayFeatureForId(String id)
    {
        // Returns the first feature with that id. With ids ["a", "b"], asking for "b" returns the
        // second.
        for (PayFeature payFeature : getPayFeatures())
        {
            // Testing for null first skips features without an id. A null argument never matches,
            // because equals(null) is false.
            if (payFeature.getId() != null && payFeature.getId().equals(id))
            {
                return payFeature;
            }
        }
        return null;
    }
}
