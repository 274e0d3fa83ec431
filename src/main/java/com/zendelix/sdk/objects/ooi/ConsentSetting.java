/*
 * Carries one named on/off setting with its display title, the two messages tied to switching it
 * on or off, and whether a choice was recorded. Values arrive from JSON through the Builder and
 * leave through the getters. newBuilder() copies all six fields so one value can be changed, for
 * example newBuilder().value(true).build(). The two flags are primitive booleans, so they are
 * never null and default to false.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ConsentSetting.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsentSetting {
    private final String mKey;
    /**
     * Because this is a primitive, a JSON document without "value" leaves the builder field at
     * false, which cannot be told apart from an explicit false.
     */
    private final boolean mValue;
    private final String mTitle;
    private final String mChangeToOnMessage;
    private final String mChangeToOffMessage;
    private final boolean mUserHasChosen;

    protected ConsentSetting(Builder builder) {
        mKey = builder.mKey;
        mValue = builder.mValue;
        mTitle = builder.mTitle;
        mChangeToOnMessage = builder.mChangeToOnMessage;
        mChangeToOffMessage = builder.mChangeToOffMessage;
        mUserHasChosen = builder.mUserHasChosen;
    }

    @JsonProperty("key")
    public String getKey() { return mKey; }

    /**
     * NON_DEFAULT overrides the class-level NON_NULL here, so a false value is left out of the
     * output; writing false and reading it back still gives false.
     */
    @JsonProperty("value")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean getValue() { return mValue; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("changeToOnMessage")
    public String getChangeToOnMessage() { return mChangeToOnMessage; }

    @JsonProperty("changeToOffMessage")
    public String getChangeToOffMessage() { return mChangeToOffMessage; }

    /** Whether the user has decided this setting himself (rather than it holding the server's default). */
    @JsonProperty("userHasChosen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean getUserHasChosen() { return mUserHasChosen; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are skipped rather than failing deserialization, so input carrying extra
     * keys still parses.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mKey;
        private boolean mValue;
        private String mTitle;
        private String mChangeToOnMessage;
        private String mChangeToOffMessage;
        private boolean mUserHasChosen;

        public Builder() { }

        /**
         * Copies every field of an existing setting; all are immutable strings or primitives, so
         * the new builder shares no mutable state with the source.
         */
        public Builder(ConsentSetting object) {
            mKey = object.mKey;
            mValue = object.mValue;
            mTitle = object.mTitle;
            mChangeToOnMessage = object.mChangeToOnMessage;
            mChangeToOffMessage = object.mChangeToOffMessage;
            mUserHasChosen = object.mUserHasChosen;
        }

        @JsonProperty("key")
        public Builder key(String key) { mKey = key; return this; }

        @JsonProperty("value")
        public Builder value(boolean value) { mValue = value; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("changeToOnMessage")
        public Builder changeToOnMessage(String changeToOnMessage) { mChangeToOnMessage = changeToOnMessage; return this; }

        @JsonProperty("changeToOffMessage")
        public Builder changeToOffMessage(String changeToOffMessage) { mChangeToOffMessage = changeToOffMessage; return this; }

        @JsonProperty("userHasChosen")
        public Builder userHasChosen(boolean userHasChosen) { mUserHasChosen = userHasChosen; return this; }

        public ConsentSetting build() { return new ConsentSetting(this); }
    }
}
