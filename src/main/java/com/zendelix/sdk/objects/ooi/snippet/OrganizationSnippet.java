/*
 * Organization snippet: the shared OoiSnippetBase fields plus UserStats and two follow flags
 * relative to the logged-in user. The flags are boxed Booleans, so a value missing from the JSON
 * stays null instead of collapsing to false. OrganizationBaseBuilder holds these values next to
 * the inherited ones. Builder is the concrete builder used by Jackson and by newBuilder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.UserStats;

@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class OrganizationSnippet extends OoiSnippetBase {
    private final UserStats mStats;
    /**
     * Boxed, so null means the JSON gave no value, which is distinct from an explicit false.
     * Callers unboxing it directly hit a NullPointerException on null.
     */
    private final Boolean mFollowedByLoggedInUser;
    private final Boolean mFollowsLoggedInUser;

    protected OrganizationSnippet(OrganizationBaseBuilder<?, ?> builder) {
        super(builder);
        mStats = builder.mStats;
        mFollowedByLoggedInUser = builder.mFollowedByLoggedInUser;
        mFollowsLoggedInUser = builder.mFollowsLoggedInUser;
    }

    @JsonProperty("stats")
    public UserStats getStats() { return mStats; }

    @JsonProperty("followedByLoggedInUser")
    public Boolean getFollowedByLoggedInUser() { return mFollowedByLoggedInUser; }

    @JsonProperty("followsLoggedInUser")
    public Boolean getFollowsLoggedInUser() { return mFollowsLoggedInUser; }

    @Override
    public OoiType getType() { return OoiType.ORGANIZATION; }

    /**
     * Overridden so handle(OrganizationSnippet) is chosen, not the handle(OoiSnippet) fallback
     * from OoiSnippetBase.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public OrganizationBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Self-typed like the other snippet builders, so stats and the follow setters chain with the
     * inherited setters and keep returning B.
     */
    public abstract static class OrganizationBaseBuilder<B extends OrganizationBaseBuilder<B, T>, T extends OrganizationSnippet> extends OoiBaseBuilder<B, T> {
        UserStats mStats;
        Boolean mFollowedByLoggedInUser;
        Boolean mFollowsLoggedInUser;

        protected OrganizationBaseBuilder() { }

        /**
         * The base copy runs first, then stats and both flags are copied as they are, nulls
         * included.
         */
        protected OrganizationBaseBuilder(OrganizationSnippet object) {
            super(object);
            mStats = object.mStats;
            mFollowedByLoggedInUser = object.mFollowedByLoggedInUser;
            mFollowsLoggedInUser = object.mFollowsLoggedInUser;
        }

        @JsonProperty("stats")
        public B stats(UserStats stats) { mStats = stats; return self(); }

        @JsonProperty("followedByLoggedInUser")
        public B followedByLoggedInUser(Boolean followedByLoggedInUser) { mFollowedByLoggedInUser = followedByLoggedInUser; return self(); }

        @JsonProperty("followsLoggedInUser")
        public B followsLoggedInUser(Boolean followsLoggedInUser) { mFollowsLoggedInUser = followsLoggedInUser; return self(); }
    }

    public static final class Builder extends OrganizationBaseBuilder<Builder, OrganizationSnippet> {
        public Builder() { }

        public Builder(OrganizationSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public OrganizationSnippet build() { return new OrganizationSnippet(this); }
    }
}
