package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;

@JsonDeserialize(builder = SocialGroupParticipant.Builder.class)
public class SocialGroupParticipant extends IdObject {
    private final UserSnippet mUser;
    private final String mState;

    protected SocialGroupParticipant(Builder builder) {
        super(builder);
        mUser = builder.mUser;
        mState = builder.mState;
    }

    @JsonProperty("user")
    public UserSnippet getUser() { return mUser; }

    @JsonProperty("state")
    public String getState() { return mState; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, SocialGroupParticipant> {
        UserSnippet mUser;
        String mState;

        public Builder() { }

        public Builder(SocialGroupParticipant object) {
            super(object);
            mUser = object.mUser;
            mState = object.mState;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public SocialGroupParticipant build() { return new SocialGroupParticipant(this); }

        @JsonProperty("user")
        public Builder user(UserSnippet user) { mUser = user; return this; }

        @JsonProperty("state")
        public Builder state(String state) { mState = state; return this; }
    }
}
