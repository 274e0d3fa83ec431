/*
 * Immutable cross-country ski run snippet that adds a difficulty label and a list of run types to
 * the fields of WinterSportsTrackOoiSnippet. Its builder extends WinterSportsTrackBaseBuilder, so
 * the parent track fields are set by the same chained setters. Those parent fields are filled by
 * super(builder) before these two. Jackson deserializes through the nested Builder, and on output
 * the run types are left out when they are absent or empty.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import java.util.Collections;
import java.util.List;

/**
 * No type id is written or read for this class, and Jackson builds it through the nested Builder.
 */
@JsonDeserialize(builder = CrossCountrySkiRunSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class CrossCountrySkiRunSnippet extends WinterSportsTrackOoiSnippet {
    private final DifficultyLabel mDifficulty;
    private final List<CrossCountrySkiRunType> mRunTypes;

    protected CrossCountrySkiRunSnippet(CrossCountrySkiRunBaseBuilder<?, ?> builder) {
        super(builder);
        mDifficulty = builder.mDifficulty;
        // The list reference is kept exactly as passed to the builder, not copied, so later
        // changes to that list show through getRunTypes().
        mRunTypes = builder.mRunTypes;
    }

    @JsonProperty("difficulty")
    public DifficultyLabel getDifficulty() { return mDifficulty; }

    /**
     * Null becomes an empty list, so callers can iterate without a check. With NON_EMPTY, both
     * null and an empty list leave runTypes out of the JSON.
     */
    @JsonProperty("runTypes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<CrossCountrySkiRunType> getRunTypes() { return mRunTypes != null ? mRunTypes : Collections.emptyList(); }

    @Override
    public OoiType getType() { return OoiType.CROSS_COUNTRY_SKI_RUN; }

    /**
     * Sends the action to its handle overload for this run type.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public CrossCountrySkiRunBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Adds difficulty and run types to the track builder chain. B and T keep the chained setters
     * returning the concrete builder type.
     */
    public abstract static class CrossCountrySkiRunBaseBuilder<B extends CrossCountrySkiRunBaseBuilder<B, T>, T extends CrossCountrySkiRunSnippet> extends WinterSportsTrackBaseBuilder<B, T> {
        DifficultyLabel mDifficulty;
        List<CrossCountrySkiRunType> mRunTypes;

        protected CrossCountrySkiRunBaseBuilder() { }

        /**
         * Copies the track-level fields through super, then the difficulty and the run type list
         * reference.
         */
        protected CrossCountrySkiRunBaseBuilder(CrossCountrySkiRunSnippet object) {
            super(object);
            mDifficulty = object.mDifficulty;
            mRunTypes = object.mRunTypes;
        }

        @JsonProperty("difficulty")
        public B difficulty(DifficultyLabel difficulty) { mDifficulty = difficulty; return self(); }

        /**
         * Passing null clears the list, and the getter then reports it as empty.
         */
        @JsonProperty("runTypes")
        public B runTypes(List<CrossCountrySkiRunType> runTypes) { mRunTypes = runTypes; return self(); }
    }

    /**
     * Concrete builder used by Jackson and by newBuilder(). self() returns this to fix the chained
     * return type.
     */
    public static final class Builder extends CrossCountrySkiRunBaseBuilder<Builder, CrossCountrySkiRunSnippet> {
        public Builder() { }

        public Builder(CrossCountrySkiRunSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public CrossCountrySkiRunSnippet build() { return new CrossCountrySkiRunSnippet(this); }
    }
}
