/*
 * Pairs a string value with a Category as an immutable object. Jackson builds it through the
 * nested Builder and writes it through the getters, and NON_NULL on the class leaves out a null
 * value or category when writing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;

@JsonDeserialize(builder = MapContentOption.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MapContentOption {
    private final String mValue;
    private final Category mCategory;

    protected MapContentOption(Builder builder) {
        mValue = builder.mValue;
        mCategory = builder.mCategory;
    }

    @JsonProperty("value")
    public String getValue() { return mValue; }

    @JsonProperty("category")
    public Category getCategory() { return mCategory; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are skipped, and a missing key leaves its field null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mValue;
        private Category mCategory;

        public Builder() { }

        /**
         * Holds the same Category reference as the source object rather than a copy, so both point
         * at one Category instance.
         */
        public Builder(MapContentOption object) {
            mValue = object.mValue;
            mCategory = object.mCategory;
        }

        @JsonProperty("value")
        public Builder value(String value) { mValue = value; return this; }

        @JsonProperty("category")
        public Builder category(Category category) { mCategory = category; return this; }

        public MapContentOption build() { return new MapContentOption(this); }
    }
}
