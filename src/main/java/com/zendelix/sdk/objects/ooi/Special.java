/*
 * Read-only JSON model pairing a list of date strings with a formatted text; Jackson fills the
 * nested Builder and calls build(), which hands it to the protected constructor, and null fields
 * are left out when written.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Special.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Special {
    private final List<String> mDates;
    private final String mFormattedText;

    protected Special(Builder builder) {
        mDates = builder.mDates;
        mFormattedText = builder.mFormattedText;
    }

    /**
     * Dates stay plain strings and are never parsed; a null list reads as an immutable empty list
     * and, with NON_EMPTY, null and empty both omit the key.
     */
    @JsonProperty("dates")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getDates() { return mDates != null ? mDates : Collections.emptyList(); }

    @JsonProperty("formattedText")
    public String getFormattedText() { return mFormattedText; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are ignored rather than failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<String> mDates;
        private String mFormattedText;

        public Builder() { }

        /**
         * Shares the dates list object with the source instance rather than copying its elements.
         */
        public Builder(Special object) {
            mDates = object.mDates;
            mFormattedText = object.mFormattedText;
        }

        @JsonProperty("dates")
        public Builder dates(List<String> dates) { mDates = dates; return this; }

        @JsonProperty("formattedText")
        public Builder formattedText(String formattedText) { mFormattedText = formattedText; return this; }

        public Special build() { return new Special(this); }
    }
}
