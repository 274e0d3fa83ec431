/*
 * Holds the open state and length fields shared by winter sports track snippets. It is abstract,
 * so a concrete subclass supplies the type, the visitor dispatch and the Builder that Jackson
 * instantiates. Its self-typed base builder carries the two setters for all of them.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.OpenState;

public abstract class WinterSportsTrackOoiSnippet extends OoiSnippetBase {
    private final OpenState mOpenState;
    /**
     * A primitive, so an unset length is 0.0 rather than null.
     */
    private final double mLength;

    protected WinterSportsTrackOoiSnippet(WinterSportsTrackBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
        mLength = builder.mLength;
    }

    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    /**
     * NON_DEFAULT leaves "length" out of the JSON when it is 0.0, so an unset length and a real
     * zero both disappear on output.
     */
    @JsonProperty("length")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getLength() { return mLength; }

    @Override
    public abstract WinterSportsTrackBaseBuilder<?, ?> newBuilder();

    public abstract static class WinterSportsTrackBaseBuilder<B extends WinterSportsTrackBaseBuilder<B, T>, T extends WinterSportsTrackOoiSnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;
        double mLength;

        protected WinterSportsTrackBaseBuilder() { }

        protected WinterSportsTrackBaseBuilder(WinterSportsTrackOoiSnippet object) {
            super(object);
            mOpenState = object.mOpenState;
            mLength = object.mLength;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        @JsonProperty("length")
        public B length(double length) { mLength = length; return self(); }
    }
}
