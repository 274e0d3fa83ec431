package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.UserStats;

@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class OrganizationSnippet extends OoiSnippetBase {
    private final UserStats mStats;

    protected OrganizationSnippet(OrganizationBaseBuilder<?, ?> builder) {
        super(builder);
        mStats = builder.mStats;
    }

    @JsonProperty("stats")
    public UserStats getStats() { return mStats; }

    @Override
    public OoiType getType() { return OoiType.ORGANIZATION; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public OrganizationBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class OrganizationBaseBuilder<B extends OrganizationBaseBuilder<B, T>, T extends OrganizationSnippet> extends OoiBaseBuilder<B, T> {
        UserStats mStats;

        protected OrganizationBaseBuilder() { }

        protected OrganizationBaseBuilder(OrganizationSnippet object) {
            super(object);
            mStats = object.mStats;
        }

        @JsonProperty("stats")
        public B stats(UserStats stats) { mStats = stats; return self(); }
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
