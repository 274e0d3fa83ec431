/*
 * Holds two settings and is immutable after building: when the location history is visible, as the
 * nested LocationHistory enum, and an int sending interval value. Jackson reads JSON through the
 * nested Builder and ignores unknown keys. It maps LocationHistory to and from its raw string
 * through getRawValue() and from(). On output, the class-level NON_NULL rule omits a null
 * visibility, and NON_DEFAULT omits a zero interval.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PelvaNix.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PelvaNix {
    private final LocationHistory mLocationHistory;
    /**
     * This is a primitive, so a JSON document without sendingIntervalValue builds with 0, and that
     * 0 is omitted again on output.
     */
    private final int mSendingIntervalValue;

    protected PelvaNix(Builder builder) {
        mLocationHistory = builder.mLocationHistory;
        mSendingIntervalValue = builder.mSendingIntervalValue;
    }

    @JsonProperty("locationHistory")
    public LocationHistory getLocationHistory() { return mLocationHistory; }

    @JsonProperty("sendingIntervalValue")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getSendingIntervalValue() { return mSendingIntervalValue; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static enum LocationHistory {
        ALWAYS_VISIBLE("alwaysVisible"),
        NEVER_VISIBLE("neverVisible"),
        VISIBLE_WHILST_SENDING("visibleWhilstSending");

        public final String mRawValue;

        LocationHistory(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Matches raw strings case-sensitively. For example, "neverVisible" gives NEVER_VISIBLE,
         * but "NeverVisible" or null gives null. An unrecognised string therefore becomes a null
         * locationHistory rather than an error.
         */
        @JsonCreator
        public static LocationHistory from(String rawValue) {
            for (LocationHistory value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private LocationHistory mLocationHistory;
        private int mSendingIntervalValue;

        public Builder() { }

        public Builder(PelvaNix object) {
            mLocationHistory = object.mLocationHistory;
            mSendingIntervalValue = object.mSendingIntervalValue;
        }

        @JsonProperty("locationHistory")
        public Builder locationHistory(LocationHistory locationHistory) { mLocationHistory = locationHistory; return this; }

        @JsonProperty("sendingIntervalValue")
        public Builder sendingIntervalValue(int sendingIntervalValue) { mSendingIntervalValue = sendingIntervalValue; return this; }

        public PelvaNix build() { return new PelvaNix(this); }
    }
}
