/*
 * Adds resort status to the shared snippet fields: an open state, an open percentage, and objects
 * for snow and lift information. The generic SkiResortBaseBuilder gathers the values and returns
 * self() from each setter so that chained calls keep the concrete builder type. The final Builder
 * creates the snippet and is the one Jackson reads JSON through. apply dispatches to the action's
 * handle overload for this class, and newBuilder starts a builder from the current values.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SnowInfo;

/**
 * No type id is written or read for this class; the builder receives the fields directly.
 */
@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SkiResortSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;
    /**
     * Stored as given; nothing here limits it to a range.
     */
    private final int mOpenPercent;
    private final SnowInfo mSnowInfo;
    private final LiftsInfo mLiftsInfo;

    protected SkiResortSnippet(SkiResortBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
        mOpenPercent = builder.mOpenPercent;
        mSnowInfo = builder.mSnowInfo;
        mLiftsInfo = builder.mLiftsInfo;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    /**
     * With NON_DEFAULT, 0 is left out of the JSON, and a missing "openPercent" builds as 0, so
     * both directions agree.
     */
    @JsonProperty("openPercent")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getOpenPercent() { return mOpenPercent; }

    @JsonProperty("snowInfo")
    public SnowInfo getSnowInfo() { return mSnowInfo; }

    @JsonProperty("liftsInfo")
    public LiftsInfo getLiftsInfo() { return mLiftsInfo; }

    @Override
    public OoiType getType() { return OoiType.SKIRESORT; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public SkiResortBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class SkiResortBaseBuilder<B extends SkiResortBaseBuilder<B, T>, T extends SkiResortSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;
        int mOpenPercent;
        SnowInfo mSnowInfo;
        LiftsInfo mLiftsInfo;

        protected SkiResortBaseBuilder() { }

        /**
         * Runs the base copy first through super(object), then copies the four resort fields. A
         * builder from newBuilder therefore reproduces the snippet unless a setter is called.
         */
        protected SkiResortBaseBuilder(SkiResortSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
            mOpenPercent = object.mOpenPercent;
            mSnowInfo = object.mSnowInfo;
            mLiftsInfo = object.mLiftsInfo;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        @JsonProperty("openPercent")
        public B openPercent(int openPercent) { mOpenPercent = openPercent; return self(); }

        @JsonProperty("snowInfo")
        public B snowInfo(SnowInfo snowInfo) { mSnowInfo = snowInfo; return self(); }

        @JsonProperty("liftsInfo")
        public B liftsInfo(LiftsInfo liftsInfo) { mLiftsInfo = liftsInfo; return self(); }
    }

    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResortSnippet> {
        public Builder() { }

        public Builder(SkiResortSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public SkiResortSnippet build() { return new SkiResortSnippet(this); }
    }
}
