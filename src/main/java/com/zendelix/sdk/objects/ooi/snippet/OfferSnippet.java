/*
 * Offer snippet: the shared OoiSnippetBase fields plus an offer end and price info. The offer end
 * is kept as the string from the JSON, with no parsing, so comparing or displaying it is up to
 * callers. OfferBaseBuilder and Builder follow the same self-typed pattern as the other snippet
 * builders, and newBuilder reloads an instance into a Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.PriceInfo;

@JsonDeserialize(builder = OfferSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class OfferSnippet extends OoiSnippetBase {
    private final String mOfferEnd;
    private final PriceInfo mPriceInfo;

    protected OfferSnippet(OfferBaseBuilder<?, ?> builder) {
        super(builder);
        mOfferEnd = builder.mOfferEnd;
        mPriceInfo = builder.mPriceInfo;
    }

    /**
     * Returned exactly as it was set, and null when the JSON had no "offerEnd".
     */
    @JsonProperty("offerEnd")
    public String getOfferEnd() { return mOfferEnd; }

    @JsonProperty("priceInfo")
    public PriceInfo getPriceInfo() { return mPriceInfo; }

    @Override
    public OoiType getType() { return OoiType.OFFER; }

    /**
     * Overridden so that handle(OfferSnippet) is chosen, not the OoiSnippet fallback that
     * OoiSnippetBase.apply would reach.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public OfferBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class OfferBaseBuilder<B extends OfferBaseBuilder<B, T>, T extends OfferSnippet> extends OoiBaseBuilder<B, T> {
        String mOfferEnd;
        PriceInfo mPriceInfo;

        protected OfferBaseBuilder() { }

        protected OfferBaseBuilder(OfferSnippet object) {
            super(object);
            mOfferEnd = object.mOfferEnd;
            mPriceInfo = object.mPriceInfo;
        }

        @JsonProperty("offerEnd")
        public B offerEnd(String offerEnd) { mOfferEnd = offerEnd; return self(); }

        @JsonProperty("priceInfo")
        public B priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return self(); }
    }

    public static final class Builder extends OfferBaseBuilder<Builder, OfferSnippet> {
        public Builder() { }

        public Builder(OfferSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        /**
         * Each call makes a new snippet from the builder's current values, so one builder can
         * produce several instances.
         */
        @Override
        public OfferSnippet build() { return new OfferSnippet(this); }
    }
}
