package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = RegionSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class RegionSnippet extends OoiSnippetBase {
    private final List<ProtectedAreaInfo> mProtectedAreaInfo;

    protected RegionSnippet(RegionBaseBuilder<?, ?> builder) {
        super(builder);
        mProtectedAreaInfo = builder.mProtectedAreaInfo;
    }

    @JsonProperty("protectedAreaInfo")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ProtectedAreaInfo> getProtectedAreaInfo() { return mProtectedAreaInfo != null ? mProtectedAreaInfo : Collections.emptyList(); }

    @Override
    public OoiType getType() { return OoiType.REGION; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public RegionBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class RegionBaseBuilder<B extends RegionBaseBuilder<B, T>, T extends RegionSnippet> extends OoiBaseBuilder<B, T> {
        List<ProtectedAreaInfo> mProtectedAreaInfo;

        protected RegionBaseBuilder() { }

        protected RegionBaseBuilder(RegionSnippet object) {
            super(object);
            mProtectedAreaInfo = object.mProtectedAreaInfo;
        }

        @JsonProperty("protectedAreaInfo")
        public B protectedAreaInfo(List<ProtectedAreaInfo> protectedAreaInfo) { mProtectedAreaInfo = protectedAreaInfo; return self(); }
    }

    public static final class Builder extends RegionBaseBuilder<Builder, RegionSnippet> {
        public Builder() { }

        public Builder(RegionSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public RegionSnippet build() { return new RegionSnippet(this); }
    }
}
