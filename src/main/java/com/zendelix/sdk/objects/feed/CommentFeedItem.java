/*
 * Holds the comment kind of feed entry, chosen by FeedItem's type mapping for "commentFeedItem".
 * It adds the commented content, the comment and the comment it answers.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;

/**
 * A feed entry showing a comment on a content object, with the comment it answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentFeedItem
    extends FeedItem
{
    @JsonProperty("content")
    private OoiSnippet mContent;
    @JsonProperty("comment")
    private Comment mComment;
    /**
     * Null when the JSON carries no parent comment.
     */
    @JsonProperty("parentComment")
    private Comment mParentComment;

    @JsonProperty("content")
    public OoiSnippet getContent()
    {
        return mContent;
    }

    @JsonProperty("comment")
    public Comment getComment()
    {
        return mComment;
    }

    @JsonProperty("parentComment")
    public Comment getParentComment()
    {
        return mParentComment;
    }
}
