/*
 * Holds twelve integer ratings and an optional difficulty label, read from and written to JSON by
 * Jackson. Reading goes through the nested Builder: Jackson calls the @JsonProperty setter for
 * each key it finds, skips unknown keys, and then calls build(). build() copies every builder
 * field into the final fields here. Writing goes through the getters, where each int rating
 * carries NON_DEFAULT so a zero is left out. newBuilder() goes the other way, seeding a builder
 * from an instance so one rating can change while the rest stay.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RatingInfo {
    /**
     * Each int field is 0 when its key is absent, so 0 means both "not rated" and "rated zero".
     * Nothing here tells the two apart or checks a range.
     */
    private final int mApresSki;
    private final int mFamily;
    private final int mHiking;
    private final int mNordic;
    private final int mRiskPotential;
    private final int mSki;
    private final int mSnowPark;
    /**
     * The only reference-typed field. It stays null when the key is missing, and the class-level
     * NON_NULL rule then leaves it out of the output.
     */
    private final DifficultyLabel mDifficultyLabel;
    private final int mDifficulty;
    private final int mTechnique;
    private final int mStamina;
    private final int mExperience;
    private final int mLandscape;

    /**
     * Instances come only from a Builder, through build() or Jackson's builder path. Every field
     * is copied once and never reassigned.
     */
    protected RatingInfo(Builder builder) {
        mApresSki = builder.mApresSki;
        mFamily = builder.mFamily;
        mHiking = builder.mHiking;
        mNordic = builder.mNordic;
        mRiskPotential = builder.mRiskPotential;
        mSki = builder.mSki;
        mSnowPark = builder.mSnowPark;
        mDifficultyLabel = builder.mDifficultyLabel;
        mDifficulty = builder.mDifficulty;
        mTechnique = builder.mTechnique;
        mStamina = builder.mStamina;
        mExperience = builder.mExperience;
        mLandscape = builder.mLandscape;
    }

    /**
     * NON_DEFAULT on an int property omits the key when the value is 0. Example: a rating built
     * with only ski(3) serializes as {"ski":3}, with apresSki and the other zeros absent.
     */
    @JsonProperty("apresSki")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getApresSki() { return mApresSki; }

    @JsonProperty("family")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getFamily() { return mFamily; }

    @JsonProperty("hiking")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getHiking() { return mHiking; }

    @JsonProperty("nordic")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getNordic() { return mNordic; }

    @JsonProperty("riskPotential")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getRiskPotential() { return mRiskPotential; }

    @JsonProperty("ski")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getSki() { return mSki; }

    @JsonProperty("snowPark")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getSnowPark() { return mSnowPark; }

    /**
     * Has no NON_DEFAULT, so only the class-level NON_NULL rule applies.
     */
    @JsonProperty("difficultyLabel")
    public DifficultyLabel getDifficultyLabel() { return mDifficultyLabel; }

    @JsonProperty("difficulty")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getDifficulty() { return mDifficulty; }

    @JsonProperty("technique")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getTechnique() { return mTechnique; }

    @JsonProperty("stamina")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getStamina() { return mStamina; }

    @JsonProperty("experience")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getExperience() { return mExperience; }

    @JsonProperty("landscape")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getLandscape() { return mLandscape; }

    /**
     * The new builder starts with this instance's values, so one setter call plus build() yields a
     * changed copy and leaves this instance as it was.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * ignoreUnknown lets Jackson skip JSON keys that have no matching setter instead of failing
     * the whole read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mApresSki;
        private int mFamily;
        private int mHiking;
        private int mNordic;
        private int mRiskPotential;
        private int mSki;
        private int mSnowPark;
        private DifficultyLabel mDifficultyLabel;
        private int mDifficulty;
        private int mTechnique;
        private int mStamina;
        private int mExperience;
        private int mLandscape;

        public Builder() { }

        /**
         * Field-by-field copy. A field added to RatingInfo must also be added here, in the main
         * constructor and as a setter, or newBuilder() will drop it.
         */
        public Builder(RatingInfo object) {
            mApresSki = object.mApresSki;
            mFamily = object.mFamily;
            mHiking = object.mHiking;
            mNordic = object.mNordic;
            mRiskPotential = object.mRiskPotential;
            mSki = object.mSki;
            mSnowPark = object.mSnowPark;
            mDifficultyLabel = object.mDifficultyLabel;
            mDifficulty = object.mDifficulty;
            mTechnique = object.mTechnique;
            mStamina = object.mStamina;
            mExperience = object.mExperience;
            mLandscape = object.mLandscape;
        }

        @JsonProperty("apresSki")
        public Builder apresSki(int apresSki) { mApresSki = apresSki; return this; }

        @JsonProperty("family")
        public Builder family(int family) { mFamily = family; return this; }

        @JsonProperty("hiking")
        public Builder hiking(int hiking) { mHiking = hiking; return this; }

        @JsonProperty("nordic")
        public Builder nordic(int nordic) { mNordic = nordic; return this; }

        @JsonProperty("riskPotential")
        public Builder riskPotential(int riskPotential) { mRiskPotential = riskPotential; return this; }

        @JsonProperty("ski")
        public Builder ski(int ski) { mSki = ski; return this; }

        @JsonProperty("snowPark")
        public Builder snowPark(int snowPark) { mSnowPark = snowPark; return this; }

        @JsonProperty("difficultyLabel")
        public Builder difficultyLabel(DifficultyLabel difficultyLabel) { mDifficultyLabel = difficultyLabel; return this; }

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

        /**
         * Each call makes a separate instance from the builder's current values, so one builder
         * can be reused.
         */
        public RatingInfo build() { return new RatingInfo(this); }
    }
}
