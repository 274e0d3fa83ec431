package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.UserStats;

@JsonDeserialize(builder = UserSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class UserSnippet extends OoiSnippet {
    private final UserStats mStats;

    protected UserSnippet(UserBaseBuilder<?, ?> builder) {
        super(builder);
        mStats = builder.mStats;
    }

    @JsonProperty("stats")
    public UserStats getStats() { return mStats; }

    @Override
    @JsonIgnore
    public OoiType getType() { return OoiType.USER; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public UserBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class UserBaseBuilder<B extends UserBaseBuilder<B, T>, T extends UserSnippet> extends OoiBaseBuilder<B, T> {
        UserStats mStats;

        protected UserBaseBuilder() { }

        protected UserBaseBuilder(UserSnippet object) {
            super(object);
            mStats = object.mStats;
        }

        @JsonProperty("stats")
        public B stats(UserStats stats) { mStats = stats; return self(); }
    }

    public static final class Builder extends UserBaseBuilder<Builder, UserSnippet> {
        public Builder() { }

        public Builder(UserSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public UserSnippet build() { return new UserSnippet(this); }
    }
}
