/*
 * Adds a track's metrics, times and open state to the shared snippet fields, with a builder pair
 * that follows the same pattern as the other snippet types. Jackson fills Builder through the
 * annotated setters and calls build(), which passes the builder to the protected constructor.
 * newBuilder() reverses this to make an editable copy of an existing track.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Times;

@JsonDeserialize(builder = TrackSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class TrackSnippet extends OoiSnippetBase {
    private final Metrics mMetrics;
    private final Times mTimes;
    private final OpenState mOpenState;

    protected TrackSnippet(TrackBaseBuilder<?, ?> builder) {
        super(builder);
        mMetrics = builder.mMetrics;
        mTimes = builder.mTimes;
        mOpenState = builder.mOpenState;
    }

    @JsonProperty("metrics")
    public Metrics getMetrics() { return mMetrics; }

    @JsonProperty("times")
    public Times getTimes() { return mTimes; }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    @Override
    public OoiType getType() { return OoiType.TRACK; }

    /**
     * Because this is a TrackSnippet here, Java resolves handle to the overload for that type at
     * compile time, which is why each snippet class repeats this call.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public TrackBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * B and T are self-types: setters return self(), typed as the concrete builder, so chained
     * calls do not fall back to the base builder type.
     */
    public abstract static class TrackBaseBuilder<B extends TrackBaseBuilder<B, T>, T extends TrackSnippet> extends OoiBaseBuilder<B, T> {
        Metrics mMetrics;
        Times mTimes;
        OpenState mOpenState;

        protected TrackBaseBuilder() { }

        protected TrackBaseBuilder(TrackSnippet object) {
            super(object);
            mMetrics = object.mMetrics;
            mTimes = object.mTimes;
            mOpenState = object.mOpenState;
        }

        @JsonProperty("metrics")
        public B metrics(Metrics metrics) { mMetrics = metrics; return self(); }

        @JsonProperty("times")
        public B times(Times times) { mTimes = times; return self(); }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }
    }

    /**
     * Fixes B to Builder itself, so self() just returns this and build() produces a plain
     * TrackSnippet.
     */
    public static final class Builder extends TrackBaseBuilder<Builder, TrackSnippet> {
        public Builder() { }

        public Builder(TrackSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public TrackSnippet build() { return new TrackSnippet(this); }
    }
}
