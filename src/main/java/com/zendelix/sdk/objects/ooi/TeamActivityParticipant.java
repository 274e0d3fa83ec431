/*
 * JSON model of one user's place in a team activity: a user snippet and three flags for accepted,
 * invited and requestor. It extends IdObject, so the constructor and the copy constructor first
 * pass through to IdObject and then copy their own fields. Jackson reads it through the nested
 * Builder and writes it through the annotated getters, where a false flag is left out.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;

@JsonDeserialize(builder = TeamActivityParticipant.Builder.class)
public class TeamActivityParticipant extends IdObject {
    private final UserSnippet mUser;
    private final boolean mAccepted;
    private final boolean mInvited;
    private final boolean mRequestor;

    protected TeamActivityParticipant(Builder builder) {
        super(builder);
        mUser = builder.mUser;
        mAccepted = builder.mAccepted;
        mInvited = builder.mInvited;
        mRequestor = builder.mRequestor;
    }

    @JsonProperty("user")
    public UserSnippet getUser() { return mUser; }

    /**
     * NON_DEFAULT omits false; for example, an accepted participant who was not invited writes
     * "isAccepted": true and no "isInvited" key, which reads back as false.
     */
    @JsonProperty("isAccepted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isAccepted() { return mAccepted; }

    @JsonProperty("isInvited")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isInvited() { return mInvited; }

    @JsonProperty("isRequestor")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isRequestor() { return mRequestor; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Setter keys must match the getter keys exactly, as "isAccepted" does on accepted(), or a
     * written flag is not read back.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, TeamActivityParticipant> {
        UserSnippet mUser;
        boolean mAccepted;
        boolean mInvited;
        boolean mRequestor;

        public Builder() { }

        /**
         * super(object) restores the IdObject part before the four fields here are copied.
         */
        public Builder(TeamActivityParticipant object) {
            super(object);
            mUser = object.mUser;
            mAccepted = object.mAccepted;
            mInvited = object.mInvited;
            mRequestor = object.mRequestor;
        }

        /**
         * Returns this typed as the concrete Builder, as IdObject.BaseBuilder's first type
         * parameter declares.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public TeamActivityParticipant build() { return new TeamActivityParticipant(this); }

        @JsonProperty("user")
        public Builder user(UserSnippet user) { mUser = user; return this; }

        @JsonProperty("isAccepted")
        public Builder accepted(boolean accepted) { mAccepted = accepted; return this; }

        @JsonProperty("isInvited")
        public Builder invited(boolean invited) { mInvited = invited; return this; }

        @JsonProperty("isRequestor")
        public Builder requestor(boolean requestor) { mRequestor = requestor; return this; }
    }
}
