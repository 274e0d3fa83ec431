/*
 * Is the base of every community feed entry. Jackson reads the "type" property to pick the
 * subclass and also binds that same property into mType. Entries with a missing or unlisted type
 * fall back to SnippetFeedItem. The Type enum mirrors that fallback, so getType() names
 * SNIPPET_FEED_ITEM for unknown values.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * One entry of a community feed. The JSON "type" picks the kind of entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
              visible = true, defaultImpl = SnippetFeedItem.class)
@JsonSubTypes({
    // Each name here must equal the raw value of the matching Type constant, or the subclass
    // chosen and the Type read for an entry would disagree.
    @JsonSubTypes.Type(value = SnippetFeedItem.class, name = "snippetFeedItem"),
    @JsonSubTypes.Type(value = CommentFeedItem.class, name = "commentFeedItem"),
    @JsonSubTypes.Type(value = ForYouFeedItem.class, name = "forYouFeedItem"),
    @JsonSubTypes.Type(value = WhoToFollowFeedItem.class, name = "whoToFollowFeedItem")
})
public abstract class FeedItem implements com.zendelix.sdk.objects.Identifiable
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("type")
    private Type mType;
    @JsonProperty("displayType")
    private DisplayType mDisplayType;
    @JsonProperty("header")
    private FeedItemHeader mHeader;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("type")
    public Type getType()
    {
        return mType;
    }

    @JsonProperty("displayType")
    public DisplayType getDisplayType()
    {
        return mDisplayType;
    }

    @JsonProperty("header")
    public FeedItemHeader getHeader()
    {
        return mHeader;
    }

    /**
     * The kinds of feed entries.
     */
    public enum Type
    {
        SNIPPET_FEED_ITEM("snippetFeedItem"),
        COMMENT_FEED_ITEM("commentFeedItem"),
        FOR_YOU_FEED_ITEM("forYouFeedItem"),
        WHO_TO_FOLLOW_FEED_ITEM("whoToFollowFeedItem");

        public final String mRawValue;

        Type(String rawValue)
        {
            mRawValue = rawValue;
        }

        /**
         * Serializes a constant as its raw string, for example COMMENT_FEED_ITEM as
         * "commentFeedItem".
         */
        @JsonValue
        public String getRawValue()
        {
            return mRawValue;
        }

        /**
         * Matches case-sensitively. For example, "CommentFeedItem" or null matches nothing and
         * returns SNIPPET_FEED_ITEM, mirroring defaultImpl.
         */
        @JsonCreator
        public static Type from(String rawValue)
        {
            for (Type type : values())
            {
                if (type.mRawValue.equals(rawValue))
                {
                    return type;
                }
            }
            return SNIPPET_FEED_ITEM;
        }
    }

    /**
     * How an entry is shown: as a normal entry, a notification or a promoted entry.
     */
    public enum DisplayType
    {
        /**
         * Each constant reads and writes as the lower-case name given in its annotation.
         */
        @JsonProperty("default")
        DEFAULT,
        @JsonProperty("notification")
        NOTIFICATION,
        @JsonProperty("promoted")
        PROMOTED
    }
}
