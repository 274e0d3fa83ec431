/*
 * JSON model of a paid subscription: a title, a status, a billing platform, a paid-content id,
 * buy-place fields and a set of date strings. It extends IdObject, and both the protected
 * constructor and the Builder copy constructor pass through to IdObject before copying their own
 * fields. Jackson builds instances through the nested Builder, while the two nested enums turn
 * their JSON strings into constants and back through from() and getRawValue(). Every date is kept
 * as the raw string from the JSON with no parsing, so comparing or ordering them is left to
 * callers.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Subscription.Builder.class)
public class Subscription extends IdObject {
    private final String mTitle;
    private final Status mStatus;
    private final Platform mPlatform;
    private final String mPayedContentId;
    private final String mBuyPlace;
    private final String mValidUntil;
    private final String mExpiresAt;
    private final String mNextBillingDate;
    private final String mLastBilledAt;
    private final String mCreatedAt;
    private final String mBuyPlaceDisplayName;

    /**
     * super(builder) runs first so IdObject takes its part from the same builder; the eleven
     * fields here are then copied one by one.
     */
    protected Subscription(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mStatus = builder.mStatus;
        mPlatform = builder.mPlatform;
        mPayedContentId = builder.mPayedContentId;
        mBuyPlace = builder.mBuyPlace;
        mValidUntil = builder.mValidUntil;
        mExpiresAt = builder.mExpiresAt;
        mNextBillingDate = builder.mNextBillingDate;
        mLastBilledAt = builder.mLastBilledAt;
        mCreatedAt = builder.mCreatedAt;
        mBuyPlaceDisplayName = builder.mBuyPlaceDisplayName;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    /**
     * Null when the JSON had no status or carried a string that Status.from() does not recognise.
     */
    @JsonProperty("status")
    public Status getStatus() { return mStatus; }

    @JsonProperty("platform")
    public Platform getPlatform() { return mPlatform; }

    @JsonProperty("payedContentId")
    public String getPayedContentId() { return mPayedContentId; }

    @JsonProperty("buyPlace")
    public String getBuyPlace() { return mBuyPlace; }

    /**
     * This and the other date getters return the text exactly as received; no format is checked
     * when it is read.
     */
    @JsonProperty("validUntil")
    public String getValidUntil() { return mValidUntil; }

    @JsonProperty("expiresAt")
    public String getExpiresAt() { return mExpiresAt; }

    @JsonProperty("nextBillingDate")
    public String getNextBillingDate() { return mNextBillingDate; }

    @JsonProperty("lastBilledAt")
    public String getLastBilledAt() { return mLastBilledAt; }

    @JsonProperty("createdAt")
    public String getCreatedAt() { return mCreatedAt; }

    @JsonProperty("buyPlaceDisplayName")
    public String getBuyPlaceDisplayName() { return mBuyPlaceDisplayName; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static enum Platform {
        APPLE_STORE("appleStore"),
        GOOGLE_PLAY_BILLING("googlePlayBilling"),
        BRAIN_TREE("brainTree"),
        VOUCHER("voucher");

        /**
         * The same string is written out and compared against on reading, so changing it changes
         * both the JSON produced and the string accepted.
         */
        public final String mRawValue;

        Platform(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Linear search over values() with case-sensitive equals: "googlePlayBilling" gives
         * GOOGLE_PLAY_BILLING, while "GooglePlayBilling", any unlisted string or null falls
         * through the loop and yields null instead of an exception.
         */
        @JsonCreator
        public static Platform from(String rawValue) {
            for (Platform value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    /**
     * Same pattern as Platform: "cancelled" maps to CANCELLED, while any other spelling, such as
     * "canceled", reads as null.
     */
    public static enum Status {
        ACTIVE("active"),
        CANCELLED("cancelled"),
        EXPIRED("expired");

        public final String mRawValue;

        Status(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        @JsonCreator
        public static Status from(String rawValue) {
            for (Status value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    /**
     * Fields are package-private so the outer constructor reads them directly; each setter returns
     * this for chaining.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, Subscription> {
        String mTitle;
        Status mStatus;
        Platform mPlatform;
        String mPayedContentId;
        String mBuyPlace;
        String mValidUntil;
        String mExpiresAt;
        String mNextBillingDate;
        String mLastBilledAt;
        String mCreatedAt;
        String mBuyPlaceDisplayName;

        public Builder() { }

        /**
         * Used by newBuilder(); super(object) copies the IdObject part, and any field added to
         * Subscription has to be copied here too.
         */
        public Builder(Subscription object) {
            super(object);
            mTitle = object.mTitle;
            mStatus = object.mStatus;
            mPlatform = object.mPlatform;
            mPayedContentId = object.mPayedContentId;
            mBuyPlace = object.mBuyPlace;
            mValidUntil = object.mValidUntil;
            mExpiresAt = object.mExpiresAt;
            mNextBillingDate = object.mNextBillingDate;
            mLastBilledAt = object.mLastBilledAt;
            mCreatedAt = object.mCreatedAt;
            mBuyPlaceDisplayName = object.mBuyPlaceDisplayName;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Subscription build() { return new Subscription(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        /**
         * Receives the enum already converted by Status.from() during deserialization, so an
         * unknown status arrives here as null.
         */
        @JsonProperty("status")
        public Builder status(Status status) { mStatus = status; return this; }

        @JsonProperty("platform")
        public Builder platform(Platform platform) { mPlatform = platform; return this; }

        @JsonProperty("payedContentId")
        public Builder payedContentId(String payedContentId) { mPayedContentId = payedContentId; return this; }

        @JsonProperty("buyPlace")
        public Builder buyPlace(String buyPlace) { mBuyPlace = buyPlace; return this; }

        /**
         * Stores the string as given; an empty or malformed date is accepted without complaint.
         */
        @JsonProperty("validUntil")
        public Builder validUntil(String validUntil) { mValidUntil = validUntil; return this; }

        @JsonProperty("expiresAt")
        public Builder expiresAt(String expiresAt) { mExpiresAt = expiresAt; return this; }

        @JsonProperty("nextBillingDate")
        public Builder nextBillingDate(String nextBillingDate) { mNextBillingDate = nextBillingDate; return this; }

        @JsonProperty("lastBilledAt")
        public Builder lastBilledAt(String lastBilledAt) { mLastBilledAt = lastBilledAt; return this; }

        @JsonProperty("createdAt")
        public Builder createdAt(String createdAt) { mCreatedAt = createdAt; return this; }

        @JsonProperty("buyPlaceDisplayName")
        public Builder buyPlaceDisplayName(String buyPlaceDisplayName) { mBuyPlaceDisplayName = buyPlaceDisplayName; return this; }
    }
}
