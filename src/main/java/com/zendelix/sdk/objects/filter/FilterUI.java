/*
 * Holds how a filter control is shown, read from JSON through the nested Builder. A control has a
 * kind, a list of values to offer and a group. Each part is null when missing from the JSON.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * How a filter is shown: as a selection or a slider, its values and its group.
 */
@JsonDeserialize(builder = FilterUI.Builder.class)
public class FilterUI
{
    private final Type mType;
    /**
     * Null when the JSON has no values; there is no empty-list fallback.
     */
    private final List<FilterValue> mValues;
    private final FilterUIGroup mGroup;

    private FilterUI(Builder builder)
    {
        mType = builder.mType;
        mValues = builder.mValues;
        mGroup = builder.mGroup;
    }

    @JsonProperty("type")
    public Type getType()
    {
        return mType;
    }

    @JsonProperty("values")
    public List<FilterValue> getValues()
    {
        return mValues;
    }

    @JsonProperty("group")
    public FilterUIGroup getGroup()
    {
        return mGroup;
    }

    /**
     * The kinds of filter controls.
     */
    public enum Type
    {
        /**
         * Each constant reads and writes as the camel-case name given in its annotation.
         */
        @JsonProperty("select")
        SELECT,
        @JsonProperty("rangeSlider")
        RANGE_SLIDER,
        @JsonProperty("valueSlider")
        VALUE_SLIDER
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private Type mType;
        private List<FilterValue> mValues;
        private FilterUIGroup mGroup;

        @JsonProperty("type")
        public Builder type(Type type)
        {
            mType = type;
            return this;
        }

        @JsonProperty("values")
        public Builder values(List<FilterValue> values)
        {
            mValues = values;
            return this;
        }

        @JsonProperty("group")
        public Builder group(FilterUIGroup group)
        {
            mGroup = group;
            return this;
        }

        public FilterUI build()
        {
            return new FilterUI(this);
        }
    }
}
