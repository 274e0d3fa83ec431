/*
 * Holds a snippet whose only field of its own is a data payload, built with a two-level builder.
 * The abstract generic OtherBaseBuilder carries the payload and returns self() from its setter,
 * and the final Builder fixes the type parameters and creates the object. Jackson reads JSON
 * through Builder and maps "data" to the payload setter. newBuilder copies an existing snippet's
 * fields into a fresh builder for editing, and getType always reports OTHER.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** A snippet the app builds itself (buddy beacon, crossing, location, offline map, segment, waypoint); its data says which. */
@JsonDeserialize(builder = OtherSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class OtherSnippet extends OoiSnippetBase {
    private final OtherSnippetData mData;

    /**
     * super(builder) takes the base fields first, then the payload is read from the builder; it
     * stays null if data() was never called.
     */
    protected OtherSnippet(OtherBaseBuilder<?, ?> builder) {
        super(builder);
        mData = builder.mData;
    }

    @JsonProperty("data")
    public OtherSnippetData getData() { return mData; }

    @Override
    public OoiType getType() { return OoiType.OTHER; }

    public static Builder builder(OtherSnippetData.Type type) { return new Builder(); }

    public static Builder builder() { return new Builder(); }

    @Override
    public OtherBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class OtherBaseBuilder<B extends OtherBaseBuilder<B, T>, T extends OtherSnippet> extends OoiBaseBuilder<B, T> {
        OtherSnippetData mData;

        protected OtherBaseBuilder() { }

        protected OtherBaseBuilder(OtherSnippet object) {
            super(object);
            mData = object.mData;
        }

        @JsonProperty("data")
        public B data(OtherSnippetData data) { mData = data; return self(); }
    }

    public static final class Builder extends OtherBaseBuilder<Builder, OtherSnippet> {
        public Builder() { }

        public Builder(OtherSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public OtherSnippet build() { return new OtherSnippet(this); }
    }
}
