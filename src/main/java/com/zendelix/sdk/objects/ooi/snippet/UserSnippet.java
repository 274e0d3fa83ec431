/*
 * Adds a user's stats, follow relations to the logged-in user, and profile privacy states to the
 * shared snippet fields. Values arrive through Builder, either from Jackson via the @JsonProperty
 * setters or from code, and build() copies them into final fields. newBuilder() starts a Builder
 * from an existing user. The privacy states can be queried one at a time with
 * hasProfilePrivacyState.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState;
import com.zendelix.sdk.objects.ooi.UserStats;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = UserSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class UserSnippet extends OoiSnippetBase {
    private final UserStats mStats;
    /**
     * These are boxed Booleans, so both follow flags may be null when never set; unboxing them
     * without a check throws NullPointerException.
     */
    private final Boolean mFollowedByLoggedInUser;
    private final Boolean mFollowsLoggedInUser;
    private final List<ProfilePrivacyState> mProfilePrivacyStates;

    protected UserSnippet(UserBaseBuilder<?, ?> builder) {
        super(builder);
        mStats = builder.mStats;
        mFollowedByLoggedInUser = builder.mFollowedByLoggedInUser;
        mFollowsLoggedInUser = builder.mFollowsLoggedInUser;
        mProfilePrivacyStates = builder.mProfilePrivacyStates;
    }

    @JsonProperty("stats")
    public UserStats getStats() { return mStats; }

    @JsonProperty("followedByLoggedInUser")
    public Boolean getFollowedByLoggedInUser() { return mFollowedByLoggedInUser; }

    @JsonProperty("followsLoggedInUser")
    public Boolean getFollowsLoggedInUser() { return mFollowsLoggedInUser; }

    /**
     * A missing list reads as empty, and NON_EMPTY then drops "profilePrivacyStates" from the
     * JSON, so null and empty serialize alike.
     */
    @JsonProperty("profilePrivacyStates")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ProfilePrivacyState> getProfilePrivacyStates() { return mProfilePrivacyStates != null ? mProfilePrivacyStates : Collections.emptyList(); }

    @Override
    public OoiType getType() { return OoiType.USER; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }
    /**
     * Tests membership with the list's contains, so equality decides a match. With no list set it
     * returns false, for example for a user built without calling profilePrivacyStates. Because it
     * takes an argument and is not a get or is method, Jackson does not treat it as a property.
     */
    public boolean hasProfilePrivacyState(ProfilePrivacyState state) { return getProfilePrivacyStates().contains(state); }

    @Override
    public UserBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class UserBaseBuilder<B extends UserBaseBuilder<B, T>, T extends UserSnippet> extends OoiBaseBuilder<B, T> {
        UserStats mStats;
        Boolean mFollowedByLoggedInUser;
        Boolean mFollowsLoggedInUser;
        List<ProfilePrivacyState> mProfilePrivacyStates;

        protected UserBaseBuilder() { }

        /**
         * Takes the raw fields, so null flags and a null list pass into the builder unchanged.
         */
        protected UserBaseBuilder(UserSnippet object) {
            super(object);
            mStats = object.mStats;
            mFollowedByLoggedInUser = object.mFollowedByLoggedInUser;
            mFollowsLoggedInUser = object.mFollowsLoggedInUser;
            mProfilePrivacyStates = object.mProfilePrivacyStates;
        }

        @JsonProperty("stats")
        public B stats(UserStats stats) { mStats = stats; return self(); }

        @JsonProperty("followedByLoggedInUser")
        public B followedByLoggedInUser(Boolean followedByLoggedInUser) { mFollowedByLoggedInUser = followedByLoggedInUser; return self(); }

        @JsonProperty("followsLoggedInUser")
        public B followsLoggedInUser(Boolean followsLoggedInUser) { mFollowsLoggedInUser = followsLoggedInUser; return self(); }

        @JsonProperty("profilePrivacyStates")
        public B profilePrivacyStates(List<ProfilePrivacyState> profilePrivacyStates) { mProfilePrivacyStates = profilePrivacyStates; return self(); }
    }

    /**
     * Closes the self-type chain, so self() returns this and build() yields a UserSnippet.
     */
    public static final class Builder extends UserBaseBuilder<Builder, UserSnippet> {
        public Builder() { }

        public Builder(UserSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public UserSnippet build() { return new UserSnippet(this); }
    }
}
