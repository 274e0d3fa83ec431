/*
 * Holds a start time, an end time and a timezone as raw strings and maps them to and from JSON
 * with Jackson. Reading goes through the nested Builder: Jackson creates it, calls the
 * @JsonProperty setter for each key present, and then calls build(), which passes the builder to
 * the protected constructor. Writing uses the getters, and any field that is null is left out of
 * the output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Times.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Times {
    /**
     * Each value is stored exactly as given. Nothing here parses or checks the format, so any
     * string or null is accepted.
     */
    private final String mStartTime;
    private final String mEndTime;
    private final String mTimezone;

    protected Times(Builder builder) {
        mStartTime = builder.mStartTime;
        mEndTime = builder.mEndTime;
        mTimezone = builder.mTimezone;
    }

    @JsonProperty("startTime")
    public String getStartTime() { return mStartTime; }

    @JsonProperty("endTime")
    public String getEndTime() { return mEndTime; }

    @JsonProperty("timezone")
    public String getTimezone() { return mTimezone; }

    /**
     * Returns a builder preset with this object's values. For example,
     * times.newBuilder().timezone(tz).build() gives a new Times with the same start and end and
     * only the timezone replaced, and this object is unchanged.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mStartTime;
        private String mEndTime;
        private String mTimezone;

        public Builder() { }

        public Builder(Times object) {
            mStartTime = object.mStartTime;
            mEndTime = object.mEndTime;
            mTimezone = object.mTimezone;
        }

        @JsonProperty("startTime")
        public Builder startTime(String startTime) { mStartTime = startTime; return this; }

        @JsonProperty("endTime")
        public Builder endTime(String endTime) { mEndTime = endTime; return this; }

        @JsonProperty("timezone")
        public Builder timezone(String timezone) { mTimezone = timezone; return this; }

        public Times build() { return new Times(this); }
    }
}
