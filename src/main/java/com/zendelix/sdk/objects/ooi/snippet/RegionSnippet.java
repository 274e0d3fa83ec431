/*
 * Adds protected-area information to the shared snippet fields. It is built through the generic
 * RegionBaseBuilder and its final Builder, which Jackson also uses to read JSON. getType returns a
 * constant fixed by the class, apply hands the snippet to the action's handle overload for
 * RegionSnippet, and newBuilder copies the current fields into a new builder for changes.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo;

@JsonDeserialize(builder = RegionSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class RegionSnippet extends OoiSnippetBase {
    private final ProtectedAreaInfo mProtectedAreaInfo;

    protected RegionSnippet(RegionBaseBuilder<?, ?> builder) {
        super(builder);
        mProtectedAreaInfo = builder.mProtectedAreaInfo;
    }

    @JsonProperty("protectedAreaInfo")
    public ProtectedAreaInfo getProtectedAreaInfo() { return mProtectedAreaInfo; }

    @Override
    public OoiType getType() { return OoiType.REGION; }

    /**
     * Calling handle on this picks the overload for the static type RegionSnippet, which is why
     * this class overrides apply with its own body.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public RegionBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class RegionBaseBuilder<B extends RegionBaseBuilder<B, T>, T extends RegionSnippet> extends OoiBaseBuilder<B, T> {
        ProtectedAreaInfo mProtectedAreaInfo;

        protected RegionBaseBuilder() { }

        protected RegionBaseBuilder(RegionSnippet object) {
            // The area info object is carried over by reference, so the builder and the source
            // snippet point at the same instance.
            super(object);
            mProtectedAreaInfo = object.mProtectedAreaInfo;
        }

        @JsonProperty("protectedAreaInfo")
        public B protectedAreaInfo(ProtectedAreaInfo protectedAreaInfo) { mProtectedAreaInfo = protectedAreaInfo; return self(); }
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
