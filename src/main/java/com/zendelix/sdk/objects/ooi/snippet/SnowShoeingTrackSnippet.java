/*
 * Reports the SNOW_SHOEING_TRACK type for a winter-sports track snippet that has no fields of its
 * own, and in apply hands itself to the action's matching handle overload. Both builder levels
 * just forward to the track builder, whose setters fill every value. Jackson builds instances
 * through the final Builder, and newBuilder copies the inherited fields.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SnowShoeingTrackSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SnowShoeingTrackSnippet extends WinterSportsTrackOoiSnippet {
    protected SnowShoeingTrackSnippet(SnowShoeingTrackBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.SNOW_SHOEING_TRACK; }

    /**
     * Overridden so that the call resolves to the handle overload for SnowShoeingTrackSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public SnowShoeingTrackBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class SnowShoeingTrackBaseBuilder<B extends SnowShoeingTrackBaseBuilder<B, T>, T extends SnowShoeingTrackSnippet> extends WinterSportsTrackBaseBuilder<B, T> {

        protected SnowShoeingTrackBaseBuilder() { }

        protected SnowShoeingTrackBaseBuilder(SnowShoeingTrackSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends SnowShoeingTrackBaseBuilder<Builder, SnowShoeingTrackSnippet> {
        public Builder() { }

        public Builder(SnowShoeingTrackSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public SnowShoeingTrackSnippet build() { return new SnowShoeingTrackSnippet(this); }
    }
}
