/*
 * Pairs the technique of a cross-country run, classic or skating, with its OpenState, both carried
 * as enums and read from JSON through the nested Builder. Its nested Type enum converts between
 * constants and their JSON strings in the same way as the other enums in this package.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CrossCountrySkiRunType.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CrossCountrySkiRunType {
    /**
     * Null when the JSON has no "type" or holds a string other than "classic" or "skating", since
     * from() returns null for anything else.
     */
    private final Type mType;
    private final OpenState mOpenState;

    protected CrossCountrySkiRunType(Builder builder) {
        mType = builder.mType;
        mOpenState = builder.mOpenState;
    }

    @JsonProperty("type")
    public Type getType() { return mType; }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static enum Type {
        CLASSIC("classic"),
        SKATING("skating");

        public final String mRawValue;

        Type(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        @JsonCreator
        public static Type from(String rawValue) {
            // Matches exactly, so "Classic" or "skate" return null rather than throwing.
            for (Type value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Type mType;
        private OpenState mOpenState;

        public Builder() { }

        /**
         * Enum constants are shared singletons, so copying the references gives a builder equal to
         * the source.
         */
        public Builder(CrossCountrySkiRunType object) {
            mType = object.mType;
            mOpenState = object.mOpenState;
        }

        @JsonProperty("type")
        public Builder type(Type type) { mType = type; return this; }

        @JsonProperty("openState")
        public Builder openState(OpenState openState) { mOpenState = openState; return this; }

        public CrossCountrySkiRunType build() { return new CrossCountrySkiRunType(this); }
    }
}
