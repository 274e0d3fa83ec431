/*
 * Read-only JSON model of a tag with a name, a display title and an icon URL string. Jackson reads
 * it through the nested Builder, which ignores keys it does not know, and build() hands the
 * builder to the protected constructor; null fields are omitted when written. newBuilder() starts
 * a builder holding the current values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Tag.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tag {
    private final String mName;
    private final String mTitle;
    private final String mIconUrl;

    protected Tag(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mIconUrl = builder.mIconUrl;
    }

    /**
     * Name and title are separate keys; neither is derived from or falls back to the other.
     */
    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("iconUrl")
    public String getIconUrl() { return mIconUrl; }

    public static final String BEFORE = "before";
    public static final String AFTER = "after";

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mName;
        private String mTitle;
        private String mIconUrl;

        public Builder() { }

        /**
         * Copies all three values so newBuilder() can change one and keep the rest.
         */
        public Builder(Tag object) {
            mName = object.mName;
            mTitle = object.mTitle;
            mIconUrl = object.mIconUrl;
        }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("iconUrl")
        public Builder iconUrl(String iconUrl) { mIconUrl = iconUrl; return this; }

        public Tag build() { return new Tag(this); }
    }
}
