/*
 * Holds the for-you kind of feed entry, chosen by FeedItem for "forYouFeedItem". It adds an image,
 * a button text, an item count and the ids of the picked contents.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.List;

/**
 * A feed entry with a collection picked for the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForYouFeedItem
    extends FeedItem
{
    @JsonProperty("image")
    private Image mImage;
    @JsonProperty("buttonText")
    private String mButtonText;
    /**
     * A primitive int, so a missing count reads as 0 rather than null.
     */
    @JsonProperty("itemCount")
    private int mItemCount;
    /**
     * Null when the JSON has no list; there is no empty-list fallback.
     */
    @JsonProperty("contentIds")
    private List<IdObject> mContentIds;

    @JsonProperty("image")
    public Image getImage()
    {
        return mImage;
    }

    @JsonProperty("buttonText")
    public String getButtonText()
    {
        return mButtonText;
    }

    @JsonProperty("itemCount")
    public int getItemCount()
    {
        return mItemCount;
    }

    @JsonProperty("contentIds")
    public List<IdObject> getContentIds()
    {
        return mContentIds;
    }
}
