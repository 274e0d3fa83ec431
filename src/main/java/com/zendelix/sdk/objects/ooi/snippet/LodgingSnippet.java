package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;

@JsonDeserialize(builder = LodgingSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class LodgingSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;

    protected LodgingSnippet(LodgingBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    @Override
    public OoiType getType() { return OoiType.LODGING; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public LodgingBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class LodgingBaseBuilder<B extends LodgingBaseBuilder<B, T>, T extends LodgingSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;

        protected LodgingBaseBuilder() { }

        protected LodgingBaseBuilder(LodgingSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }
    }

    public static final class Builder extends LodgingBaseBuilder<Builder, LodgingSnippet> {
        public Builder() { }

        public Builder(LodgingSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public LodgingSnippet build() { return new LodgingSnippet(this); }
    }
}
