/*
 * Lodging snippet: the shared OoiSnippetBase fields plus open state, a notification distance,
 * price info and a star category kept as a plain string. LodgingBaseBuilder holds the extra values
 * and is generic, so its setters, like the inherited ones, return the concrete builder type.
 * Builder fixes those generics and is what Jackson instantiates when it reads JSON. newBuilder
 * goes the other way and loads an existing snippet into a Builder for an edited copy.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;

@JsonDeserialize(builder = LodgingSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class LodgingSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;
    private final double mNotificationDistance;
    private final PriceInfo mPriceInfo;
    private final String mStarCategory;

    protected LodgingSnippet(LodgingBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
        mNotificationDistance = builder.mNotificationDistance;
        mPriceInfo = builder.mPriceInfo;
        mStarCategory = builder.mStarCategory;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    /**
     * NON_DEFAULT leaves 0.0 out of the JSON. A distance of exactly zero and a missing one
     * therefore read back the same, because the builder field also starts at 0.0.
     */
    @JsonProperty("notificationDistance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getNotificationDistance() { return mNotificationDistance; }

    @JsonProperty("priceInfo")
    public PriceInfo getPriceInfo() { return mPriceInfo; }

    @JsonProperty("starCategory")
    public String getStarCategory() { return mStarCategory; }

    @Override
    public OoiType getType() { return OoiType.LODGING; }

    /**
     * Overridden so that handle(LodgingSnippet) is chosen. Without it, the base apply would reach
     * handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public LodgingBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * B is the builder type that every setter returns via self(), and T is the snippet type that
     * build() makes. A subclass of LodgingSnippet can extend this builder and keep the lodging
     * setters.
     */
    public abstract static class LodgingBaseBuilder<B extends LodgingBaseBuilder<B, T>, T extends LodgingSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;
        double mNotificationDistance;
        PriceInfo mPriceInfo;
        String mStarCategory;

        protected LodgingBaseBuilder() { }

        /**
         * super copies the id and the shared snippet fields first, then the four lodging fields
         * are copied by reference.
         */
        protected LodgingBaseBuilder(LodgingSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
            mNotificationDistance = object.mNotificationDistance;
            mPriceInfo = object.mPriceInfo;
            mStarCategory = object.mStarCategory;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        @JsonProperty("notificationDistance")
        public B notificationDistance(double notificationDistance) { mNotificationDistance = notificationDistance; return self(); }

        @JsonProperty("priceInfo")
        public B priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return self(); }

        @JsonProperty("starCategory")
        public B starCategory(String starCategory) { mStarCategory = starCategory; return self(); }
    }

    public static final class Builder extends LodgingBaseBuilder<Builder, LodgingSnippet> {
        public Builder() { }

        public Builder(LodgingSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public LodgingSnippet build() { return new LodgingSnippet(this); }
    }
}
