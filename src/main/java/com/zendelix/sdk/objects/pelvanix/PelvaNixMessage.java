/*
 * Holds one position report of a buddy as an immutable value. Jackson reads it through the
 * Builder: each JSON key goes to the setter with the same @JsonProperty name, and build() copies
 * every builder field into the final fields. newBuilder() copies all ten fields back, so a message
 * can be changed and rebuilt. A new field needs the same name in the class, the Builder, the
 * constructor and newBuilder(), or rebuilding through newBuilder() loses it. Nested DeviceInfo and
 * Buddy objects are read by their own rules.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * A position message of a buddy: where, how exact, how fast, battery level, and when the next one is due.
 */
@JsonDeserialize(builder = PelvaNixMessage.Builder.class)
public class PelvaNixMessage
{
    private final ApiLocation mPoint;
    /**
     * Boxed, so a missing accuracy, speed, battery level or age stays null and can be told apart
     * from zero.
     */
    private final Double mAccuracy;
    private final Double mSpeed;
    private final Integer mBatteryPercent;
    /**
     * Both date-times are kept as the raw JSON strings and never parsed here.
     */
    private final String mMessageDateTime;
    private final String mExpectNextDateTime;
    private final Integer mSecondsAgo;
    private final DeviceInfo mDeviceInfo;
    private final Buddy mBuddy;
    /**
     * Primitive, so a message without "isSharingHistory" reads as false.
     */
    private final boolean mSharingHistory;

    /**
     * Private, so instances come only from Builder.build().
     */
    private PelvaNixMessage(Builder builder)
    {
        mPoint = builder.mPoint;
        mAccuracy = builder.mAccuracy;
        mSpeed = builder.mSpeed;
        mBatteryPercent = builder.mBatteryPercent;
        mMessageDateTime = builder.mMessageDateTime;
        mExpectNextDateTime = builder.mExpectNextDateTime;
        mSecondsAgo = builder.mSecondsAgo;
        mDeviceInfo = builder.mDeviceInfo;
        mBuddy = builder.mBuddy;
        mSharingHistory = builder.mSharingHistory;
    }

    @JsonProperty("point")
    public ApiLocation getPoint()
    {
        return mPoint;
    }

    @JsonProperty("accuracy")
    public Double getAccuracy()
    {
        return mAccuracy;
    }

    @JsonProperty("speed")
    public Double getSpeed()
    {
        return mSpeed;
    }

    @JsonProperty("batteryPercent")
    public Integer getBatteryPercent()
    {
        return mBatteryPercent;
    }

    @JsonProperty("messageDateTime")
    public String getMessageDateTime()
    {
        return mMessageDateTime;
    }

    @JsonProperty("expectNextDateTime")
    public String getExpectNextDateTime()
    {
        return mExpectNextDateTime;
    }

    @JsonProperty("secondsAgo")
    public Integer getSecondsAgo()
    {
        return mSecondsAgo;
    }

    @JsonProperty("deviceInfo")
    public DeviceInfo getDeviceInfo()
    {
        return mDeviceInfo;
    }

    @JsonProperty("buddy")
    public Buddy getBuddy()
    {
        return mBuddy;
    }

    /** Whether the buddy lets followers see the track of earlier positions, not only the last one. */
    @JsonProperty("isSharingHistory")
    public boolean isSharingHistory()
    {
        // The JSON key carries the "is" prefix; the Builder maps it to sharingHistory().
        return mSharingHistory;
    }

    /**
     * Copies every field, nested objects by reference. Changing one value on the result and
     * calling build() gives a new message with the other nine values kept.
     */
    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mPoint = mPoint;
        builder.mAccuracy = mAccuracy;
        builder.mSpeed = mSpeed;
        builder.mBatteryPercent = mBatteryPercent;
        builder.mMessageDateTime = mMessageDateTime;
        builder.mExpectNextDateTime = mExpectNextDateTime;
        builder.mSecondsAgo = mSecondsAgo;
        builder.mDeviceInfo = mDeviceInfo;
        builder.mBuddy = mBuddy;
        builder.mSharingHistory = mSharingHistory;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown keys are dropped here because Jackson reads this type through the builder.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private ApiLocation mPoint;
        private Double mAccuracy;
        private Double mSpeed;
        private Integer mBatteryPercent;
        private String mMessageDateTime;
        private String mExpectNextDateTime;
        private Integer mSecondsAgo;
        private DeviceInfo mDeviceInfo;
        private Buddy mBuddy;
        private boolean mSharingHistory;

        @JsonProperty("point")
        public Builder point(ApiLocation point)
        {
            mPoint = point;
            return this;
        }

        @JsonProperty("accuracy")
        public Builder accuracy(Double accuracy)
        {
            mAccuracy = accuracy;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double speed)
        {
            mSpeed = speed;
            return this;
        }

        @JsonProperty("batteryPercent")
        public Builder batteryPercent(Integer batteryPercent)
        {
            mBatteryPercent = batteryPercent;
            return this;
        }

        @JsonProperty("messageDateTime")
        public Builder messageDateTime(String messageDateTime)
        {
            mMessageDateTime = messageDateTime;
            return this;
        }

        @JsonProperty("expectNextDateTime")
        public Builder expectNextDateTime(String expectNextDateTime)
        {
            mExpectNextDateTime = expectNextDateTime;
            return this;
        }

        @JsonProperty("secondsAgo")
        public Builder secondsAgo(Integer secondsAgo)
        {
            mSecondsAgo = secondsAgo;
            return this;
        }

        @JsonProperty("deviceInfo")
        public Builder deviceInfo(DeviceInfo deviceInfo)
        {
            mDeviceInfo = deviceInfo;
            return this;
        }

        @JsonProperty("buddy")
        public Builder buddy(Buddy buddy)
        {
            mBuddy = buddy;
            return this;
        }

        /**
         * The JSON name "isSharingHistory" is given explicitly, because the setter name alone
         * would not match that key.
         */
        @JsonProperty("isSharingHistory")
        public Builder sharingHistory(boolean sharingHistory)
        {
            mSharingHistory = sharingHistory;
            return this;
        }

        /**
         * Each call makes a new immutable message from the builder's current values; fields never
         * set stay null, or false for sharing history.
         */
        public PelvaNixMessage build()
        {
            return new PelvaNixMessage(this);
        }
    }
}
