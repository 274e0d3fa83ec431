/*
 * Immutable hut snippet with an open state, a bed count, a notification distance and price info,
 * on top of OoiSnippetBase. HutBaseBuilder collects the four values. The protected constructor
 * copies them into final fields after super(builder) fills the base. Jackson reads and writes the
 * same keys through the Builder setters and the annotated getters. Zero bed counts and zero
 * distances are omitted from JSON output.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;

@JsonDeserialize(builder = HutSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class HutSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;
    private final int mBedCount;
    private final double mNotificationDistance;
    private final PriceInfo mPriceInfo;

    /**
     * No validation happens here; each value is copied from the builder as it stands.
     */
    protected HutSnippet(HutBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
        mBedCount = builder.mBedCount;
        mNotificationDistance = builder.mNotificationDistance;
        mPriceInfo = builder.mPriceInfo;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    /**
     * A bedCount of 0 is not written, so a hut with no known bed count and one set to 0 serialize
     * the same, and both read back as 0.
     */
    @JsonProperty("bedCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getBedCount() { return mBedCount; }

    /**
     * A distance of 0.0 is omitted under the same rule, and the builder default of 0.0 restores it
     * on read.
     */
    @JsonProperty("notificationDistance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getNotificationDistance() { return mNotificationDistance; }

    /**
     * May be null when no price info was set.
     */
    @JsonProperty("priceInfo")
    public PriceInfo getPriceInfo() { return mPriceInfo; }

    @Override
    public OoiType getType() { return OoiType.HUT; }

    /**
     * Resolves to the action's HutSnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public HutBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Pending hut values. The int and double start at 0, matching the omitted JSON values.
     */
    public abstract static class HutBaseBuilder<B extends HutBaseBuilder<B, T>, T extends HutSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;
        int mBedCount;
        double mNotificationDistance;
        PriceInfo mPriceInfo;

        protected HutBaseBuilder() { }

        /**
         * Copies the base fields, then all four hut fields, from the source snippet.
         */
        protected HutBaseBuilder(HutSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
            mBedCount = object.mBedCount;
            mNotificationDistance = object.mNotificationDistance;
            mPriceInfo = object.mPriceInfo;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        /**
         * No lower bound is enforced; any int is accepted.
         */
        @JsonProperty("bedCount")
        public B bedCount(int bedCount) { mBedCount = bedCount; return self(); }

        @JsonProperty("notificationDistance")
        public B notificationDistance(double notificationDistance) { mNotificationDistance = notificationDistance; return self(); }

        @JsonProperty("priceInfo")
        public B priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return self(); }
    }

    /**
     * Concrete builder used by Jackson and by newBuilder().
     */
    public static final class Builder extends HutBaseBuilder<Builder, HutSnippet> {
        public Builder() { }

        public Builder(HutSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public HutSnippet build() { return new HutSnippet(this); }
    }
}
