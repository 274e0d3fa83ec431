/*
 * Adds only an open state to the shared snippet fields for a webcam. Builder collects it, either
 * from Jackson through openState() or from code, and build() passes the builder to the protected
 * constructor. newBuilder() makes a Builder prefilled from an existing webcam.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;

@JsonDeserialize(builder = WebcamSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class WebcamSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;

    protected WebcamSnippet(WebcamBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    @Override
    public OoiType getType() { return OoiType.WEBCAM; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public WebcamBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class WebcamBaseBuilder<B extends WebcamBaseBuilder<B, T>, T extends WebcamSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;

        protected WebcamBaseBuilder() { }

        /**
         * super(object) copies the shared snippet fields; only the open state is added here.
         */
        protected WebcamBaseBuilder(WebcamSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }
    }

    /**
     * Closes the self-type chain, so self() returns this and build() yields a WebcamSnippet.
     */
    public static final class Builder extends WebcamBaseBuilder<Builder, WebcamSnippet> {
        public Builder() { }

        public Builder(WebcamSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public WebcamSnippet build() { return new WebcamSnippet(this); }
    }
}
