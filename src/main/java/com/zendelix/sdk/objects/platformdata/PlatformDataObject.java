/*
 * Holds an id and a title as an immutable pair. Jackson builds it through Builder, and code can do
 * the same with builder(). Either value may end up null when its key is missing, and isValid()
 * reports whether both were given.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An entry of a platform data list (poles, mountings, qualifications...): id and title.
 */
@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject
{
    private final String mId;
    private final String mTitle;

    private PlatformDataObject(Builder builder)
    {
        mId = builder.mId;
        mTitle = builder.mTitle;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    /** True when both id and title are set. */
    @JsonIgnore
    public boolean isValid()
    {
        return mId != null && mTitle != null;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown keys are dropped here because Jackson reads this type through the builder.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mId;
        private String mTitle;

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        public PlatformDataObject build()
        {
            return new PlatformDataObject(this);
        }
    }
}
