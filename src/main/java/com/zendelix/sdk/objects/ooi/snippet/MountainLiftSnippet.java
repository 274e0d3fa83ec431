/*
 * Mountain lift snippet: the shared OoiSnippetBase fields plus an open state and a Metrics object,
 * both passed through unchanged from builder to snippet. MountainLiftBaseBuilder carries these two
 * values alongside the inherited ones, and its self-typed generics let chained setters keep the
 * concrete builder type. Builder is the concrete form that Jackson and newBuilder create.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;

@JsonDeserialize(builder = MountainLiftSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class MountainLiftSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;
    private final Metrics mMetrics;

    protected MountainLiftSnippet(MountainLiftBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
        mMetrics = builder.mMetrics;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    @JsonProperty("metrics")
    public Metrics getMetrics() { return mMetrics; }

    @Override
    public OoiType getType() { return OoiType.MOUNTAIN_LIFT; }

    /**
     * Overridden so the compile-time type is MountainLiftSnippet and handle(MountainLiftSnippet)
     * runs instead of the generic handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public MountainLiftBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * The generics let setters such as openState and metrics return B, so calls like
     * builder.title(...).metrics(...).build() keep the concrete type throughout.
     */
    public abstract static class MountainLiftBaseBuilder<B extends MountainLiftBaseBuilder<B, T>, T extends MountainLiftSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;
        Metrics mMetrics;

        protected MountainLiftBaseBuilder() { }

        /**
         * The base copy runs first, then the open state and metrics are copied by reference.
         */
        protected MountainLiftBaseBuilder(MountainLiftSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
            mMetrics = object.mMetrics;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        @JsonProperty("metrics")
        public B metrics(Metrics metrics) { mMetrics = metrics; return self(); }
    }

    public static final class Builder extends MountainLiftBaseBuilder<Builder, MountainLiftSnippet> {
        public Builder() { }

        public Builder(MountainLiftSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public MountainLiftSnippet build() { return new MountainLiftSnippet(this); }
    }
}
