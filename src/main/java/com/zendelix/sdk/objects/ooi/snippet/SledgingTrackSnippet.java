/*
 * Adds no fields to the winter-sports track snippet; the class reports the SLEDGING_TRACK type and
 * dispatches to the action's handle overload for sledging tracks. Its two builder levels only pass
 * through to the track builder, so all setters come from there. Jackson reads JSON through the
 * final Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SledgingTrackSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SledgingTrackSnippet extends WinterSportsTrackOoiSnippet {
    protected SledgingTrackSnippet(SledgingTrackBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.SLEDGING_TRACK; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public SledgingTrackBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class SledgingTrackBaseBuilder<B extends SledgingTrackBaseBuilder<B, T>, T extends SledgingTrackSnippet> extends WinterSportsTrackBaseBuilder<B, T> {

        protected SledgingTrackBaseBuilder() { }

        /**
         * Only the inherited fields are copied, because this level holds none of its own.
         */
        protected SledgingTrackBaseBuilder(SledgingTrackSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends SledgingTrackBaseBuilder<Builder, SledgingTrackSnippet> {
        public Builder() { }

        public Builder(SledgingTrackSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public SledgingTrackSnippet build() { return new SledgingTrackSnippet(this); }
    }
}
