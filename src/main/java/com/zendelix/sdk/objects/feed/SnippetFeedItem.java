/*
 * Holds the snippet kind of feed entry. It is also what FeedItem deserializes for a missing or
 * unknown type. It adds the shown content, an optional promoting organisation and how the content
 * is drawn.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;

/**
 * A feed entry showing a content object, possibly promoted by an organisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SnippetFeedItem
    extends FeedItem
{
    @JsonProperty("content")
    private OoiSnippet mContent;
    /**
     * Null when the JSON names no promoting organisation.
     */
    @JsonProperty("promotedBy")
    private OrganizationSnippet mPromotedBy;
    /**
     * Null when the JSON has no appearance.
     */
    @JsonProperty("snippetAppearance")
    private SnippetAppearance mSnippetAppearance;

    @JsonProperty("content")
    public OoiSnippet getContent()
    {
        return mContent;
    }

    @JsonProperty("promotedBy")
    public OrganizationSnippet getPromotedBy()
    {
        return mPromotedBy;
    }

    @JsonProperty("snippetAppearance")
    public SnippetAppearance getSnippetAppearance()
    {
        return mSnippetAppearance;
    }

    /**
     * The ways the content of an entry is drawn.
     */
    public enum SnippetAppearance
    {
        /**
         * Each constant reads and writes as the camel-case name given in its annotation.
         */
        @JsonProperty("flat")
        FLAT,
        @JsonProperty("flatText")
        FLAT_TEXT,
        @JsonProperty("listImage")
        LIST_IMAGE,
        @JsonProperty("listItem")
        LIST_ITEM,
        @JsonProperty("text")
        TEXT
    }
}
