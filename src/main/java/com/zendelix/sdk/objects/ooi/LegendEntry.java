/*
 * Describes one legend entry: a title, a colour string, a length and the start and end of the
 * stretch it covers. Jackson builds instances through the nested Builder's annotated setters and
 * build(), and serializes them through the getters, leaving out a null title or colour.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LegendEntry.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LegendEntry {
    private final String mTitle;
    private final String mColor;
    private final double mLength;
    private final double mFrom;
    private final double mTo;

    protected LegendEntry(Builder builder) {
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mLength = builder.mLength;
        mFrom = builder.mFrom;
        mTo = builder.mTo;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("color")
    public String getColor() { return mColor; }

    /**
     * Only length uses NON_DEFAULT, so a length of 0.0 is dropped from the JSON. from and to are
     * always written, even at 0.0, so a stretch that starts at the very beginning still carries an
     * explicit "from": 0.0.
     */
    @JsonProperty("length")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getLength() { return mLength; }

    /** Where a way type element starts, as a fraction (0..1) of the route's length. */
    @JsonProperty("from")
    public double getFrom() { return mFrom; }

    /** Where a way type element ends, as a fraction (0..1) of the route's length. */
    @JsonProperty("to")
    public double getTo() { return mTo; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are ignored. An absent key leaves its field null or 0.0, and build()
     * copies the values as set without comparing from with to or with length.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mColor;
        private double mLength;
        private double mFrom;
        private double mTo;

        public Builder() { }

        /**
         * Starts from an existing entry so a caller can change one value, such as the colour, and
         * build a new entry while the original stays as it was.
         */
        public Builder(LegendEntry object) {
            mTitle = object.mTitle;
            mColor = object.mColor;
            mLength = object.mLength;
            mFrom = object.mFrom;
            mTo = object.mTo;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("color")
        public Builder color(String color) { mColor = color; return this; }

        @JsonProperty("length")
        public Builder length(double length) { mLength = length; return this; }

        @JsonProperty("from")
        public Builder from(double from) { mFrom = from; return this; }

        @JsonProperty("to")
        public Builder to(double to) { mTo = to; return this; }

        public LegendEntry build() { return new LegendEntry(this); }
    }
}
