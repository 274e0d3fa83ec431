/*
 * Holds one suggested filter for a result list, read from JSON through the nested Builder. A
 * suggestion carries its title, result count, active flag and the parameters it sets. The count
 * may be absent and then stays null, while a missing active flag becomes false because it is a
 * primitive.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * A suggested filter for a result list: its title, how many results it gives, whether it is on, and the parameters it sets.
 */
@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion
{
    private final String mTitle;
    /**
     * Boxed so that a missing count stays null instead of reading as 0.
     */
    private final Integer mCount;
    /**
     * Primitive, so a missing "isActive" reads as false.
     */
    private final boolean mIsActive;
    private final List<Parameter> mParameters;

    private FilterSuggestion(Builder builder)
    {
        mTitle = builder.mTitle;
        mCount = builder.mCount;
        mIsActive = builder.mIsActive;
        mParameters = builder.mParameters;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("count")
    public Integer getCount()
    {
        return mCount;
    }

    /**
     * Without this name, Jackson would derive "active" from the isActive() getter; the annotation
     * keeps the written property "isActive".
     */
    @JsonProperty("isActive")
    public boolean isActive()
    {
        return mIsActive;
    }

    @JsonProperty("parameters")
    public List<Parameter> getParameters()
    {
        return mParameters;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mTitle;
        private Integer mCount;
        private boolean mIsActive;
        private List<Parameter> mParameters;

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("count")
        public Builder count(Integer count)
        {
            mCount = count;
            return this;
        }

        /**
         * Called only when the JSON holds the property; otherwise the builder's default of false
         * is used.
         */
        @JsonProperty("isActive")
        public Builder isActive(boolean isActive)
        {
            mIsActive = isActive;
            return this;
        }

        @JsonProperty("parameters")
        public Builder parameters(List<Parameter> parameters)
        {
            mParameters = parameters;
            return this;
        }

        public FilterSuggestion build()
        {
            return new FilterSuggestion(this);
        }
    }
}
