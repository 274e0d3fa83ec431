/*
 * Records a State of yes, depends or no for each of the twelve months, read and written under the
 * lowercase month names. State maps each constant to its raw string. The Builder collects one
 * value per month, and build() copies them into final fields. A month with no key, or with a
 * string State does not know, ends up null and is then left out on output by NON_NULL.
 * newBuilder() seeds a builder from an instance so single months can be changed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Season.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Season {
    /**
     * Twelve separate fields rather than a collection, so there is no lookup by month index here.
     * Code that loops over months must call each getter.
     */
    private final State mJanuary;
    private final State mFebruary;
    private final State mMarch;
    private final State mApril;
    private final State mMay;
    private final State mJune;
    private final State mJuly;
    private final State mAugust;
    private final State mSeptember;
    private final State mOctober;
    private final State mNovember;
    private final State mDecember;

    /**
     * Copies all twelve months. A month missed here would read as null on every instance.
     */
    protected Season(Builder builder) {
        mJanuary = builder.mJanuary;
        mFebruary = builder.mFebruary;
        mMarch = builder.mMarch;
        mApril = builder.mApril;
        mMay = builder.mMay;
        mJune = builder.mJune;
        mJuly = builder.mJuly;
        mAugust = builder.mAugust;
        mSeptember = builder.mSeptember;
        mOctober = builder.mOctober;
        mNovember = builder.mNovember;
        mDecember = builder.mDecember;
    }

    /**
     * Returns null when the month was absent or its value was unknown. Callers must treat null as
     * a fourth case, distinct from NO.
     */
    @JsonProperty("january")
    public State getJanuary() { return mJanuary; }

    @JsonProperty("february")
    public State getFebruary() { return mFebruary; }

    @JsonProperty("march")
    public State getMarch() { return mMarch; }

    @JsonProperty("april")
    public State getApril() { return mApril; }

    @JsonProperty("may")
    public State getMay() { return mMay; }

    @JsonProperty("june")
    public State getJune() { return mJune; }

    @JsonProperty("july")
    public State getJuly() { return mJuly; }

    @JsonProperty("august")
    public State getAugust() { return mAugust; }

    @JsonProperty("september")
    public State getSeptember() { return mSeptember; }

    @JsonProperty("october")
    public State getOctober() { return mOctober; }

    @JsonProperty("november")
    public State getNovember() { return mNovember; }

    @JsonProperty("december")
    public State getDecember() { return mDecember; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * The raw string is what appears in JSON, for example "depends" for DEPENDS.
     */
    public static enum State {
        YES("yes"),
        DEPENDS("depends"),
        NO("no");

        public final String mRawValue;

        State(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Walks the three constants comparing with equals, so matching is case-sensitive. "yes"
         * gives YES, while "Yes", any other string or null gives null.
         */
        @JsonCreator
        public static State from(String rawValue) {
            for (State value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private State mJanuary;
        private State mFebruary;
        private State mMarch;
        private State mApril;
        private State mMay;
        private State mJune;
        private State mJuly;
        private State mAugust;
        private State mSeptember;
        private State mOctober;
        private State mNovember;
        private State mDecember;

        public Builder() { }

        /**
         * Copies every month, so a changed copy keeps the other eleven values.
         */
        public Builder(Season object) {
            mJanuary = object.mJanuary;
            mFebruary = object.mFebruary;
            mMarch = object.mMarch;
            mApril = object.mApril;
            mMay = object.mMay;
            mJune = object.mJune;
            mJuly = object.mJuly;
            mAugust = object.mAugust;
            mSeptember = object.mSeptember;
            mOctober = object.mOctober;
            mNovember = object.mNovember;
            mDecember = object.mDecember;
        }

        @JsonProperty("january")
        public Builder january(State january) { mJanuary = january; return this; }

        @JsonProperty("february")
        public Builder february(State february) { mFebruary = february; return this; }

        @JsonProperty("march")
        public Builder march(State march) { mMarch = march; return this; }

        @JsonProperty("april")
        public Builder april(State april) { mApril = april; return this; }

        @JsonProperty("may")
        public Builder may(State may) { mMay = may; return this; }

        @JsonProperty("june")
        public Builder june(State june) { mJune = june; return this; }

        @JsonProperty("july")
        public Builder july(State july) { mJuly = july; return this; }

        @JsonProperty("august")
        public Builder august(State august) { mAugust = august; return this; }

        @JsonProperty("september")
        public Builder september(State september) { mSeptember = september; return this; }

        @JsonProperty("october")
        public Builder october(State october) { mOctober = october; return this; }

        @JsonProperty("november")
        public Builder november(State november) { mNovember = november; return this; }

        @JsonProperty("december")
        public Builder december(State december) { mDecember = december; return this; }

        public Season build() { return new Season(this); }
    }
}
