/*
 * Makes the winter sports track snippet concrete for winter hiking tracks without adding fields:
 * open state and length come from WinterSportsTrackOoiSnippet. What it adds is its own type
 * constant, its own visitor dispatch, and a Builder so that Jackson and newBuilder() can create
 * it.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WinterHikingTrackSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class WinterHikingTrackSnippet extends WinterSportsTrackOoiSnippet {
    protected WinterHikingTrackSnippet(WinterHikingTrackBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.WINTER_HIKING_TRACK; }

    /**
     * Overridden even though the superclass holds all the data, so that handle is bound to the
     * WinterHikingTrackSnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public WinterHikingTrackBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Exists only to carry the type bounds; all setters come from WinterSportsTrackBaseBuilder.
     */
    public abstract static class WinterHikingTrackBaseBuilder<B extends WinterHikingTrackBaseBuilder<B, T>, T extends WinterHikingTrackSnippet> extends WinterSportsTrackBaseBuilder<B, T> {

        protected WinterHikingTrackBaseBuilder() { }

        protected WinterHikingTrackBaseBuilder(WinterHikingTrackSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends WinterHikingTrackBaseBuilder<Builder, WinterHikingTrackSnippet> {
        public Builder() { }

        public Builder(WinterHikingTrackSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public WinterHikingTrackSnippet build() { return new WinterHikingTrackSnippet(this); }
    }
}
