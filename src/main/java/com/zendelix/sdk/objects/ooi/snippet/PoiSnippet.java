package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;

@JsonDeserialize(builder = PoiSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class PoiSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;

    protected PoiSnippet(PoiBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    @Override
    public OoiType getType() { return OoiType.POI; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public PoiBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class PoiBaseBuilder<B extends PoiBaseBuilder<B, T>, T extends PoiSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;

        protected PoiBaseBuilder() { }

        protected PoiBaseBuilder(PoiSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }
    }

    public static final class Builder extends PoiBaseBuilder<Builder, PoiSnippet> {
        public Builder() { }

        public Builder(PoiSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public PoiSnippet build() { return new PoiSnippet(this); }
    }
}
