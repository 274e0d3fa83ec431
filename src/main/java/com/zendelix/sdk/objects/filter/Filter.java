/*
 * Holds how a filter's value is put into a query, read from JSON through the nested Builder. A
 * missing "type" leaves the value null.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How a filter setting's value goes into the query.
 */
@JsonDeserialize(builder = Filter.Builder.class)
public class Filter
{
    private final Parameter.Type mType;

    private Filter(Builder builder)
    {
        mType = builder.mType;
    }

    @JsonProperty("type")
    public Parameter.Type getType()
    {
        return mType;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private Parameter.Type mType;

        @JsonProperty("type")
        public Builder type(Parameter.Type type)
        {
            mType = type;
            return this;
        }

        public Filter build()
        {
            return new Filter(this);
        }
    }
}
