/*
 * Holds one selectable value of a filter and is never changed after it is built. It can be built
 * in code or by Jackson, which fills a Builder through the "title", "value", "isDefault" and
 * "isWithLocation" keys and then calls build(). The two flags are plain booleans, so a key missing
 * from the JSON leaves its flag false rather than null.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One selectable value of a filter, with its title and whether it is the default.
 */
@JsonDeserialize(builder = FilterValue.Builder.class)
public class FilterValue
{
    private final String mTitle;
    private final String mValue;
    /**
     * This is false whenever the JSON has no "isDefault" key, because the builder field starts out
     * false.
     */
    private final boolean mIsDefault;
    private final boolean mIsWithLocation;

    /**
     * Copies the builder's values unchecked, so the title and the value are null when they were
     * never given.
     */
    private FilterValue(Builder builder)
    {
        mTitle = builder.mTitle;
        mValue = builder.mValue;
        mIsDefault = builder.mIsDefault;
        mIsWithLocation = builder.mIsWithLocation;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("value")
    public String getValue()
    {
        return mValue;
    }

    @JsonProperty("isDefault")
    public boolean isDefault()
    {
        return mIsDefault;
    }

    /** Whether choosing this value makes the filter query need the user's location. */
    @JsonProperty("isWithLocation")
    public boolean isWithLocation()
    {
        return mIsWithLocation;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Jackson uses this builder as its reading target; unknown keys are skipped and do not cause
     * an error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mTitle;
        private String mValue;
        private boolean mIsDefault;
        private boolean mIsWithLocation;

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value)
        {
            mValue = value;
            return this;
        }

        /**
         * Jackson matches this method by its annotation, not by its name, so the "is" prefix has
         * no effect on reading.
         */
        @JsonProperty("isDefault")
        public Builder isDefault(boolean isDefault)
        {
            mIsDefault = isDefault;
            return this;
        }

        @JsonProperty("isWithLocation")
        public Builder isWithLocation(boolean isWithLocation)
        {
            mIsWithLocation = isWithLocation;
            return this;
        }

        /**
         * Each call makes a new, separate value from the builder's current state.
         */
        public FilterValue build()
        {
            return new FilterValue(this);
        }
    }
}
