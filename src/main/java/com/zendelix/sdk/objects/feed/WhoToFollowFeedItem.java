/*
 * Holds the who-to-follow kind of feed entry, chosen by FeedItem for "whoToFollowFeedItem", and
 * carries only the ids of the suggested entries.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

import java.util.List;

/**
 * A feed entry with users suggested to follow.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhoToFollowFeedItem
    extends FeedItem
{
    /**
     * Null when the JSON has no list.
     */
    @JsonProperty("contentIds")
    private List<IdObject> mContentIds;

    @JsonProperty("contentIds")
    public List<IdObject> getContentIds()
    {
        return mContentIds;
    }
}
