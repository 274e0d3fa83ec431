/*
 * Immutable JSON value for one day of opening hours: a title, a preformatted text, an open flag
 * and a list of Times. Jackson reads it through Builder. The open flag maps to the JSON key isOpen
 * on both the getter and the builder setter, so reading and writing use the same name.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Weekday.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Weekday {
    private final String mTitle;
    private final String mFormattedText;
    /**
     * A primitive boolean, so input without isOpen builds as false; absent and false cannot be
     * told apart.
     */
    private final boolean mOpen;
    private final List<Times> mTimes;

    protected Weekday(Builder builder) {
        mTitle = builder.mTitle;
        mFormattedText = builder.mFormattedText;
        mOpen = builder.mOpen;
        mTimes = builder.mTimes;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("formattedText")
    public String getFormattedText() { return mFormattedText; }

    /**
     * NON_DEFAULT overrides the class NON_NULL rule here. Since false is the boolean default, a
     * closed day writes no isOpen key and only true is ever output.
     */
    @JsonProperty("isOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isOpen() { return mOpen; }

    /** The opening slots of the day, in order; empty when none are given. */
    @JsonProperty("times")
    public List<Times> getTimes() { return mTimes != null ? mTimes : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mFormattedText;
        private boolean mOpen;
        private List<Times> mTimes;

        public Builder() { }

        /**
         * Takes over the times list by reference, so the copy and the original share one list
         * until times() replaces it.
         */
        public Builder(Weekday object) {
            mTitle = object.mTitle;
            mFormattedText = object.mFormattedText;
            mOpen = object.mOpen;
            mTimes = object.mTimes;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("formattedText")
        public Builder formattedText(String formattedText) { mFormattedText = formattedText; return this; }

        /**
         * The builder method is named open, but the JSON key stays isOpen, so input must use
         * isOpen for the flag to be set.
         */
        @JsonProperty("isOpen")
        public Builder open(boolean open) { mOpen = open; return this; }

        @JsonProperty("times")
        public Builder times(List<Times> times) { mTimes = times; return this; }

        public Weekday build() { return new Weekday(this); }
    }
}
