package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RatingInfo {
    private final int mDifficulty;
    private final int mTechnique;
    private final int mStamina;
    private final int mExperience;
    private final int mLandscape;

    protected RatingInfo(Builder builder) {
        mDifficulty = builder.mDifficulty;
        mTechnique = builder.mTechnique;
        mStamina = builder.mStamina;
        mExperience = builder.mExperience;
        mLandscape = builder.mLandscape;
    }

    @JsonProperty("difficulty")
    public int getDifficulty() { return mDifficulty; }

    @JsonProperty("technique")
    public int getTechnique() { return mTechnique; }

    @JsonProperty("stamina")
    public int getStamina() { return mStamina; }

    @JsonProperty("experience")
    public int getExperience() { return mExperience; }

    @JsonProperty("landscape")
    public int getLandscape() { return mLandscape; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mDifficulty;
        private int mTechnique;
        private int mStamina;
        private int mExperience;
        private int mLandscape;

        public Builder() { }

        public Builder(RatingInfo object) {
            mDifficulty = object.mDifficulty;
            mTechnique = object.mTechnique;
            mStamina = object.mStamina;
            mExperience = object.mExperience;
            mLandscape = object.mLandscape;
        }

        @JsonProperty("difficulty")
        public Builder difficulty(int difficulty) { mDifficulty = difficulty; return this; }

        @JsonProperty("technique")
        public Builder technique(int technique) { mTechnique = technique; return this; }

        @JsonProperty("stamina")
        public Builder stamina(int stamina) { mStamina = stamina; return this; }

        @JsonProperty("experience")
        public Builder experience(int experience) { mExperience = experience; return this; }

        @JsonProperty("landscape")
        public Builder landscape(int landscape) { mLandscape = landscape; return this; }

        public RatingInfo build() { return new RatingInfo(this); }
    }
}
