/*
 * Describes a user's membership: a title, a numeric level, status text and colour, a business
 * level, a subscription id and list, and two flags for pro tiers. Jackson reads it through the
 * nested Builder and writes it through the getters, which leave out null strings, an empty
 * subscription list, a zero level and false flags. The subscription list is passed along by
 * reference from the builder setter to the object and back through newBuilder().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Membership.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Membership {
    private final String mTitle;
    private final int mLevel;
    private final String mStatusText;
    private final String mStatusColor;
    private final String mBusinessLevel;
    private final String mSubscriptionId;
    /**
     * This may be null inside the object. Read it through getSubscriptions(), which turns null
     * into an empty list.
     */
    private final List<Subscription> mSubscriptions;
    private final boolean mProUser;
    private final boolean mProPlusUser;

    protected Membership(Builder builder) {
        mTitle = builder.mTitle;
        mLevel = builder.mLevel;
        mStatusText = builder.mStatusText;
        mStatusColor = builder.mStatusColor;
        mBusinessLevel = builder.mBusinessLevel;
        mSubscriptionId = builder.mSubscriptionId;
        mSubscriptions = builder.mSubscriptions;
        mProUser = builder.mProUser;
        mProPlusUser = builder.mProPlusUser;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    /**
     * A level of 0 is written as no key at all, and an absent key builds as 0, so 0 and missing
     * cannot be told apart.
     */
    @JsonProperty("level")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getLevel() { return mLevel; }

    @JsonProperty("statusText")
    public String getStatusText() { return mStatusText; }

    @JsonProperty("statusColor")
    public String getStatusColor() { return mStatusColor; }

    @JsonProperty("businessLevel")
    public String getBusinessLevel() { return mBusinessLevel; }

    @JsonProperty("subscriptionId")
    public String getSubscriptionId() { return mSubscriptionId; }

    /**
     * Returns an empty, unmodifiable list when none was set, so callers can iterate without a null
     * check. With NON_EMPTY, both that case and an explicitly empty list leave the key out of the
     * JSON.
     */
    @JsonProperty("subscriptions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Subscription> getSubscriptions() { return mSubscriptions != null ? mSubscriptions : Collections.emptyList(); }

    @JsonProperty("isProUser")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isProUser() { return mProUser; }

    /**
     * This flag is independent of isProUser, and nothing here sets or checks one from the other.
     */
    @JsonProperty("isProPlusUser")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isProPlusUser() { return mProPlusUser; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown keys are ignored. Absent ones leave the strings and the list null, the level 0 and
     * both flags false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private int mLevel;
        private String mStatusText;
        private String mStatusColor;
        private String mBusinessLevel;
        private String mSubscriptionId;
        private List<Subscription> mSubscriptions;
        private boolean mProUser;
        private boolean mProPlusUser;

        public Builder() { }

        /**
         * Takes the subscription list by reference, so a change made to that list through one side
         * shows in the other as well.
         */
        public Builder(Membership object) {
            mTitle = object.mTitle;
            mLevel = object.mLevel;
            mStatusText = object.mStatusText;
            mStatusColor = object.mStatusColor;
            mBusinessLevel = object.mBusinessLevel;
            mSubscriptionId = object.mSubscriptionId;
            mSubscriptions = object.mSubscriptions;
            mProUser = object.mProUser;
            mProPlusUser = object.mProPlusUser;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("level")
        public Builder level(int level) { mLevel = level; return this; }

        @JsonProperty("statusText")
        public Builder statusText(String statusText) { mStatusText = statusText; return this; }

        @JsonProperty("statusColor")
        public Builder statusColor(String statusColor) { mStatusColor = statusColor; return this; }

        @JsonProperty("businessLevel")
        public Builder businessLevel(String businessLevel) { mBusinessLevel = businessLevel; return this; }

        @JsonProperty("subscriptionId")
        public Builder subscriptionId(String subscriptionId) { mSubscriptionId = subscriptionId; return this; }

        @JsonProperty("subscriptions")
        public Builder subscriptions(List<Subscription> subscriptions) { mSubscriptions = subscriptions; return this; }

        @JsonProperty("isProUser")
        public Builder proUser(boolean proUser) { mProUser = proUser; return this; }

        @JsonProperty("isProPlusUser")
        public Builder proPlusUser(boolean proPlusUser) { mProPlusUser = proPlusUser; return this; }

        public Membership build() { return new Membership(this); }
    }
}
