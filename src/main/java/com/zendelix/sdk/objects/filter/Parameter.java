/*
 * Describes one query parameter that a filter sets, and is never changed after it is built.
 * Jackson fills a Builder from the "name", "value", "type" and "isInvert" keys, and build() copies
 * them into the final fields. The Type enum also keeps its JSON text in a field, so callers can
 * emit the same string without going through Jackson.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One query parameter a filter sets: name, value, single or multi value, and whether it applies inverted.
 */
@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter
{
    private final String mName;
    private final String mValue;
    private final Type mType;
    /**
     * This is false unless "isInvert" is given as true, because the builder field starts out
     * false.
     */
    private final boolean mIsInvert;

    /**
     * Copies the builder's values unchecked, so the name, value and type may be null when they
     * were not supplied.
     */
    private Parameter(Builder builder)
    {
        mName = builder.mName;
        mValue = builder.mValue;
        mType = builder.mType;
        mIsInvert = builder.mIsInvert;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("value")
    public String getValue()
    {
        return mValue;
    }

    @JsonProperty("type")
    public Type getType()
    {
        return mType;
    }

    @JsonProperty("isInvert")
    public boolean isInvert()
    {
        return mIsInvert;
    }

    /**
     * Whether a parameter holds one value or a comma separated set of values.
     */
    public enum Type
    {
        @JsonProperty("singleValue")
        SINGLE_VALUE("singleValue"),
        @JsonProperty("multiValue")
        MULTI_VALUE("multiValue");

        public final String mRawValue;

        /**
         * Each constant passes its JSON text here, for example "multiValue" for MULTI_VALUE.
         */
        Type(String rawValue)
        {
            mRawValue = rawValue;
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Jackson uses this builder when reading JSON and skips any key it does not know.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mName;
        private String mValue;
        private Type mType;
        private boolean mIsInvert;

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value)
        {
            mValue = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type)
        {
            mType = type;
            return this;
        }

        @JsonProperty("isInvert")
        public Builder isInvert(boolean isInvert)
        {
            mIsInvert = isInvert;
            return this;
        }

        /**
         * Each call returns a new Parameter from the builder's current values.
         */
        public Parameter build()
        {
            return new Parameter(this);
        }
    }
}
