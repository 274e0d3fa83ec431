package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A map feature that is sold separately, and whether the user owns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayFeature
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("isPurchased")
    private boolean mIsPurchased;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("isPurchased")
    public boolean isPurchased()
    {
        return mIsPurchased;
    }
}
