/*
 * Pairs a free-form type string with a DifficultyLabel rating, built from JSON through the nested
 * Builder and written back through the getters with nulls omitted.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Difficulty.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Difficulty {
    /**
     * A plain String rather than an enum, so any value from the JSON is kept as received.
     */
    private final String mType;
    /**
     * Null both when "value" is missing and when its string is not one of the DifficultyLabel raw
     * values, because DifficultyLabel.from() returns null for those.
     */
    private final DifficultyLabel mValue;

    protected Difficulty(Builder builder) {
        mType = builder.mType;
        mValue = builder.mValue;
    }

    @JsonProperty("type")
    public String getType() { return mType; }

    @JsonProperty("value")
    public DifficultyLabel getValue() { return mValue; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mType;
        private DifficultyLabel mValue;

        public Builder() { }

        public Builder(Difficulty object) {
            mType = object.mType;
            mValue = object.mValue;
        }

        @JsonProperty("type")
        public Builder type(String type) { mType = type; return this; }

        @JsonProperty("value")
        public Builder value(DifficultyLabel value) { mValue = value; return this; }

        public Difficulty build() { return new Difficulty(this); }
    }
}
