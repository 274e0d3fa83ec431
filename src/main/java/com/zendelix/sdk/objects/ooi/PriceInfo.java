/*
 * Pairs a price name with a numeric price and a text form of the price. It is immutable after
 * build() and is read from JSON through the nested Builder, which ignores unknown keys.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PriceInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PriceInfo {
    private final String mName;
    /**
     * Boxed, so an absent price is null and NON_NULL drops it on output. A price of 0.0 is still
     * written.
     */
    private final Double mPrice;
    private final String mPriceText;

    protected PriceInfo(Builder builder) {
        mName = builder.mName;
        mPrice = builder.mPrice;
        mPriceText = builder.mPriceText;
    }

    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("price")
    public Double getPrice() { return mPrice; }

    @JsonProperty("priceText")
    public String getPriceText() { return mPriceText; }

    /**
     * Seeds a Builder with all three values. For example, info.newBuilder().price(9.5).build()
     * keeps the name and text and changes only the price.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mName;
        private Double mPrice;
        private String mPriceText;

        public Builder() { }

        public Builder(PriceInfo object) {
            mName = object.mName;
            mPrice = object.mPrice;
            mPriceText = object.mPriceText;
        }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("price")
        public Builder price(Double price) { mPrice = price; return this; }

        @JsonProperty("priceText")
        public Builder priceText(String priceText) { mPriceText = priceText; return this; }

        /**
         * No field is required, and each unset field stays null.
         */
        public PriceInfo build() { return new PriceInfo(this); }
    }
}
