/*
 * JSON model of a titled group of Tag objects; Jackson builds it through the nested Builder,
 * deserializing each list element through Tag's own builder, and build() passes the values to the
 * protected constructor.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = TagGroup.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagGroup {
    private final String mTitle;
    private final List<Tag> mTags;

    protected TagGroup(Builder builder) {
        mTitle = builder.mTitle;
        mTags = builder.mTags;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    /**
     * Returns an immutable empty list for null; with NON_EMPTY the key is omitted whether the list
     * was null or empty.
     */
    @JsonProperty("tags")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getTags() { return mTags != null ? mTags : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private List<Tag> mTags;

        public Builder() { }

        /**
         * The tags list object is shared with the source instance, not copied.
         */
        public Builder(TagGroup object) {
            mTitle = object.mTitle;
            mTags = object.mTags;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("tags")
        public Builder tags(List<Tag> tags) { mTags = tags; return this; }

        public TagGroup build() { return new TagGroup(this); }
    }
}
