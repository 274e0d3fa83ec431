/*
 * Extends the winter-sports track snippet with a difficulty label. Its builder extends the track's
 * generic builder, so the track setters and difficulty() chain on the same Builder. Jackson reads
 * JSON through Builder, getType is fixed to SKI_RUN, and apply sends the snippet to the action's
 * handle overload for ski runs.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;

@JsonDeserialize(builder = SkiRunSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SkiRunSnippet extends WinterSportsTrackOoiSnippet {
    private final DifficultyLabel mDifficulty;

    protected SkiRunSnippet(SkiRunBaseBuilder<?, ?> builder) {
        super(builder);
        mDifficulty = builder.mDifficulty;
    }

    @JsonProperty("difficulty")
    public DifficultyLabel getDifficulty() { return mDifficulty; }

    @Override
    public OoiType getType() { return OoiType.SKI_RUN; }

    /**
     * Overridden here so that handle is resolved for the SkiRunSnippet type.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public SkiRunBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class SkiRunBaseBuilder<B extends SkiRunBaseBuilder<B, T>, T extends SkiRunSnippet> extends WinterSportsTrackBaseBuilder<B, T> {
        DifficultyLabel mDifficulty;

        protected SkiRunBaseBuilder() { }

        /**
         * super(object) copies the track and base fields before the difficulty is added, so
         * newBuilder keeps everything the run had.
         */
        protected SkiRunBaseBuilder(SkiRunSnippet object) {
            super(object);
            mDifficulty = object.mDifficulty;
        }

        @JsonProperty("difficulty")
        public B difficulty(DifficultyLabel difficulty) { mDifficulty = difficulty; return self(); }
    }

    public static final class Builder extends SkiRunBaseBuilder<Builder, SkiRunSnippet> {
        public Builder() { }

        public Builder(SkiRunSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public SkiRunSnippet build() { return new SkiRunSnippet(this); }
    }
}
