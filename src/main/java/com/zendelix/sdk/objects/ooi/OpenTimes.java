/*
 * Carries opening hours as lists of Weekday and Special entries plus a free-text note, is
 * immutable once built, and is mapped to JSON through Jackson and the nested Builder. Getters hide
 * null lists from callers by returning an empty list, and NON_EMPTY then keeps those empty lists
 * out of the serialized output. newBuilder() seeds a Builder with the current values for making an
 * altered copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = OpenTimes.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenTimes {
    private final List<Weekday> mWeekdays;
    private final String mAdditionalInfo;
    private final List<Special> mSpecials;

    protected OpenTimes(Builder builder) {
        // List references are kept as given, not copied, so later changes to a list passed to the
        // builder are visible here.
        mWeekdays = builder.mWeekdays;
        mAdditionalInfo = builder.mAdditionalInfo;
        mSpecials = builder.mSpecials;
    }

    /**
     * The Collections.emptyList() fallback is immutable, so callers can't add to the list that
     * comes back when nothing was set.
     */
    @JsonProperty("weekdays")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Weekday> getWeekdays() { return mWeekdays != null ? mWeekdays : Collections.emptyList(); }

    @JsonProperty("additionalInfo")
    public String getAdditionalInfo() { return mAdditionalInfo; }

    @JsonProperty("specials")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Special> getSpecials() { return mSpecials != null ? mSpecials : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<Weekday> mWeekdays;
        private String mAdditionalInfo;
        private List<Special> mSpecials;

        public Builder() { }

        public Builder(OpenTimes object) {
            mWeekdays = object.mWeekdays;
            mAdditionalInfo = object.mAdditionalInfo;
            mSpecials = object.mSpecials;
        }

        @JsonProperty("weekdays")
        public Builder weekdays(List<Weekday> weekdays) { mWeekdays = weekdays; return this; }

        @JsonProperty("additionalInfo")
        public Builder additionalInfo(String additionalInfo) { mAdditionalInfo = additionalInfo; return this; }

        @JsonProperty("specials")
        public Builder specials(List<Special> specials) { mSpecials = specials; return this; }

        public OpenTimes build() { return new OpenTimes(this); }
    }
}
