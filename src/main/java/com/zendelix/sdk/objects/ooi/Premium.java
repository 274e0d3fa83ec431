/*
 * Holds access and pricing for paid content: whether the user has access, the paid content id and
 * an optional price. It is built through the nested Builder, which Jackson also uses when reading
 * JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Premium.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Premium {
    private final boolean mUserAccess;
    private final String mPayedContentId;
    private final Double mPrice;

    protected Premium(Builder builder) {
        mUserAccess = builder.mUserAccess;
        mPayedContentId = builder.mPayedContentId;
        mPrice = builder.mPrice;
    }

    /**
     * Serialized under the key isUserAccess. NON_DEFAULT omits false, so when access is not
     * granted a JSON reader sees a missing key rather than false, and the Builder reads that back
     * as false.
     */
    @JsonProperty("isUserAccess")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isUserAccess() { return mUserAccess; }

    @JsonProperty("payedContentId")
    public String getPayedContentId() { return mPayedContentId; }

    /**
     * A boxed Double, so a missing price stays null and is omitted. A price of 0.0, by contrast,
     * is written.
     */
    @JsonProperty("price")
    public Double getPrice() { return mPrice; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private boolean mUserAccess;
        private String mPayedContentId;
        private Double mPrice;

        public Builder() { }

        public Builder(Premium object) {
            mUserAccess = object.mUserAccess;
            mPayedContentId = object.mPayedContentId;
            mPrice = object.mPrice;
        }

        /**
         * Uses the same isUserAccess key as the getter, so JSON written by this class reads back
         * into the same field.
         */
        @JsonProperty("isUserAccess")
        public Builder userAccess(boolean userAccess) { mUserAccess = userAccess; return this; }

        @JsonProperty("payedContentId")
        public Builder payedContentId(String payedContentId) { mPayedContentId = payedContentId; return this; }

        @JsonProperty("price")
        public Builder price(Double price) { mPrice = price; return this; }

        public Premium build() { return new Premium(this); }
    }
}
