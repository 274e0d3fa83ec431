/*
 * Adds a tour's summary data to the shared snippet fields: metrics, rating info, open state,
 * season, winter info, and the lists of stage tours and expositions. Jackson builds it through
 * Builder, whose annotated setters collect the values before build() hands the builder to the
 * protected constructor. newBuilder() seeds a Builder from an existing tour, so a copy with some
 * fields changed can be built. Whether the tour has stages is derived from the stage list rather
 * than stored.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = TourSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class TourSnippet extends OoiSnippetBase {
    private final Metrics mMetrics;
    private final RatingInfo mRatingInfo;
    private final OpenState mOpenState;
    /**
     * This list and the next keep the reference the builder held, so they may be null; the getters
     * hide that by returning an empty list.
     */
    private final List<RelatedOoi> mStageTourInfo;
    private final List<Exposition> mExposition;
    private final Season mSeason;
    private final WinterInfo mWinterInfo;

    protected TourSnippet(TourBaseBuilder<?, ?> builder) {
        super(builder);
        mMetrics = builder.mMetrics;
        mRatingInfo = builder.mRatingInfo;
        mOpenState = builder.mOpenState;
        mStageTourInfo = builder.mStageTourInfo;
        mExposition = builder.mExposition;
        mSeason = builder.mSeason;
        mWinterInfo = builder.mWinterInfo;
    }

    @JsonProperty("metrics")
    public Metrics getMetrics() { return mMetrics; }

    @JsonProperty("ratingInfo")
    public RatingInfo getRatingInfo() { return mRatingInfo; }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    /**
     * NON_EMPTY leaves "stageTourInfo" out of the JSON both when the list is null and when it is
     * empty, since both reach Jackson as an empty list.
     */
    @JsonProperty("stageTourInfo")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedOoi> getStageTourInfo() { return mStageTourInfo != null ? mStageTourInfo : Collections.emptyList(); }

    @JsonProperty("exposition")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Exposition> getExposition() { return mExposition != null ? mExposition : Collections.emptyList(); }

    @JsonProperty("season")
    public Season getSeason() { return mSeason; }

    @JsonProperty("winterInfo")
    public WinterInfo getWinterInfo() { return mWinterInfo; }

    @Override
    public OoiType getType() { return OoiType.TOUR; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }
    @JsonIgnore
    public boolean isStagesTour() { return !getStageTourInfo().isEmpty(); }

    @Override
    public TourBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * The self-typed parameters let a subclass builder inherit these setters while each setter
     * still returns that subclass builder.
     */
    public abstract static class TourBaseBuilder<B extends TourBaseBuilder<B, T>, T extends TourSnippet> extends OoiBaseBuilder<B, T> {
        Metrics mMetrics;
        RatingInfo mRatingInfo;
        OpenState mOpenState;
        List<RelatedOoi> mStageTourInfo;
        List<Exposition> mExposition;
        Season mSeason;
        WinterInfo mWinterInfo;

        protected TourBaseBuilder() { }

        /**
         * Copies the raw fields, not the getter results, so a tour rebuilt from this builder keeps
         * null lists as null.
         */
        protected TourBaseBuilder(TourSnippet object) {
            super(object);
            mMetrics = object.mMetrics;
            mRatingInfo = object.mRatingInfo;
            mOpenState = object.mOpenState;
            mStageTourInfo = object.mStageTourInfo;
            mExposition = object.mExposition;
            mSeason = object.mSeason;
            mWinterInfo = object.mWinterInfo;
        }

        @JsonProperty("metrics")
        public B metrics(Metrics metrics) { mMetrics = metrics; return self(); }

        @JsonProperty("ratingInfo")
        public B ratingInfo(RatingInfo ratingInfo) { mRatingInfo = ratingInfo; return self(); }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        @JsonProperty("stageTourInfo")
        public B stageTourInfo(List<RelatedOoi> stageTourInfo) { mStageTourInfo = stageTourInfo; return self(); }

        @JsonProperty("exposition")
        public B exposition(List<Exposition> exposition) { mExposition = exposition; return self(); }

        @JsonProperty("season")
        public B season(Season season) { mSeason = season; return self(); }

        @JsonProperty("winterInfo")
        public B winterInfo(WinterInfo winterInfo) { mWinterInfo = winterInfo; return self(); }
    }

    public static final class Builder extends TourBaseBuilder<Builder, TourSnippet> {
        public Builder() { }

        public Builder(TourSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public TourSnippet build() { return new TourSnippet(this); }
    }
}
