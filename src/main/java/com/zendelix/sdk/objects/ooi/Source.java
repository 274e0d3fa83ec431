/*
 * Read-only JSON model of a content source with an id, a name, three link strings and a list of
 * labels. Jackson builds it through the nested Builder and build() passes that builder to the
 * protected constructor, which copies each value. On writing, null fields are left out by the
 * class-level NON_NULL rule. newBuilder() copies an instance's values back into a builder for
 * making a modified copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Source.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Source {
    private final String mId;
    private final String mName;
    private final String mUrl;
    private final String mFavicon;
    private final String mLogo;
    private final List<Label> mLabels;

    protected Source(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mUrl = builder.mUrl;
        mFavicon = builder.mFavicon;
        mLogo = builder.mLogo;
        mLabels = builder.mLabels;
    }

    @JsonProperty("id")
    public String getId() { return mId; }

    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("url")
    public String getUrl() { return mUrl; }

    @JsonProperty("favicon")
    public String getFavicon() { return mFavicon; }

    @JsonProperty("logo")
    public String getLogo() { return mLogo; }

    /**
     * Never returns null: a missing list reads as an immutable empty list, and NON_EMPTY then
     * leaves the key out both when the list is null and when it is empty.
     */
    @JsonProperty("labels")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Label> getLabels() { return mLabels != null ? mLabels : Collections.emptyList(); }

    public static final String TRACK_RECORDER = "1011";

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * ignoreUnknown lets deserialization succeed when the JSON carries keys with no matching
     * setter; those values are simply dropped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mId;
        private String mName;
        private String mUrl;
        private String mFavicon;
        private String mLogo;
        private List<Label> mLabels;

        public Builder() { }

        /**
         * The label list is passed by reference, so the builder and the source share one list
         * object until labels() replaces it.
         */
        public Builder(Source object) {
            mId = object.mId;
            mName = object.mName;
            mUrl = object.mUrl;
            mFavicon = object.mFavicon;
            mLogo = object.mLogo;
            mLabels = object.mLabels;
        }

        @JsonProperty("id")
        public Builder id(String id) { mId = id; return this; }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("url")
        public Builder url(String url) { mUrl = url; return this; }

        @JsonProperty("favicon")
        public Builder favicon(String favicon) { mFavicon = favicon; return this; }

        @JsonProperty("logo")
        public Builder logo(String logo) { mLogo = logo; return this; }

        @JsonProperty("labels")
        public Builder labels(List<Label> labels) { mLabels = labels; return this; }

        public Source build() { return new Source(this); }
    }
}
