/*
 * Holds one filter the server offers, read from JSON through the nested Builder. It combines the
 * parameter name with a Filter, which says how the value enters the query, and a FilterUI, which
 * says how the control is shown. Any part missing from the JSON is null.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One filter the server offers for a content type: the parameter name, how it is set and how it is shown.
 */
@JsonDeserialize(builder = FilterSetting.Builder.class)
public class FilterSetting
{
    private final String mName;
    private final Filter mFilter;
    private final FilterUI mUi;

    private FilterSetting(Builder builder)
    {
        mName = builder.mName;
        mFilter = builder.mFilter;
        mUi = builder.mUi;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("filter")
    public Filter getFilter()
    {
        return mFilter;
    }

    /**
     * The Java name is getUI, but the JSON name is "ui"; the explicit annotation keeps them apart.
     */
    @JsonProperty("ui")
    public FilterUI getUI()
    {
        return mUi;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mName;
        private Filter mFilter;
        private FilterUI mUi;

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        @JsonProperty("filter")
        public Builder filter(Filter filter)
        {
            mFilter = filter;
            return this;
        }

        @JsonProperty("ui")
        public Builder ui(FilterUI ui)
        {
            mUi = ui;
            return this;
        }

        public FilterSetting build()
        {
            return new FilterSetting(this);
        }
    }
}
