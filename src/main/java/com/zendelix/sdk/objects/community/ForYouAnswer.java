/*
 * Holds the answer of the content-for-you request, bound straight to fields by Jackson. Unknown
 * properties are ignored. Only the placement list is replaced by a default when absent; every
 * other getter returns whatever was in the JSON, including null.
 */
package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Organization;

import java.util.Collections;
import java.util.List;

/**
 * The content picked for the user: recommended objects, placed content, a header image and the sponsoring organisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForYouAnswer
{
    @JsonProperty("recommendedContents")
    private List<IdObject> mRecommendedContents;
    @JsonProperty("contentPlacements")
    private List<IdObject> mContentPlacements;
    @JsonProperty("image")
    private Image mImage;
    @JsonProperty("sponsoredBy")
    private Organization mSponsoredBy;
    @JsonProperty("meta")
    private Meta mMeta;

    @JsonProperty("recommendedContents")
    public List<IdObject> getRecommendedContents()
    {
        // Returns null when the answer has no recommendations; unlike getContentPlacements, there
        // is no empty-list fallback.
        return mRecommendedContents;
    }

    @JsonProperty("contentPlacements")
    public List<IdObject> getContentPlacements()
    {
        // A missing list becomes an immutable empty list, so callers can iterate without a null
        // check but cannot add to the result.
        return mContentPlacements != null ? mContentPlacements : Collections.<IdObject>emptyList();
    }

    @JsonProperty("image")
    public Image getImage()
    {
        return mImage;
    }

    @JsonProperty("sponsoredBy")
    public Organization getSponsoredBy()
    {
        return mSponsoredBy;
    }

    @JsonProperty("meta")
    public Meta getMeta()
    {
        return mMeta;
    }
}
