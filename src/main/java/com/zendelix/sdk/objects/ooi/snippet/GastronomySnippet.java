/*
 * Immutable gastronomy snippet that adds an open state and a notification distance to
 * OoiSnippetBase. The pair travels from GastronomyBaseBuilder, filled by chained calls or by
 * Jackson through the nested Builder, into final fields. newBuilder() copies both back for edits.
 * A zero distance is left out of serialized JSON and read back as zero, because the builder field
 * defaults to 0.0.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;

@JsonDeserialize(builder = GastronomySnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class GastronomySnippet extends OoiSnippetBase {
    private final OpenState mOpenState;
    private final double mNotificationDistance;

    /**
     * Base fields first through super, then the open state and distance exactly as the builder
     * holds them.
     */
    protected GastronomySnippet(GastronomyBaseBuilder<?, ?> builder) {
        super(builder);
        mOpenState = builder.mOpenState;
        mNotificationDistance = builder.mNotificationDistance;
    }

    /**
     * Returned as stored, which is null when the builder never received an open state.
     */
    @JsonProperty("openState")
    public OpenState getOpenState() { return mOpenState; }

    /**
     * NON_DEFAULT omits 0.0. For example, a distance of 150.0 is written, while 0.0 produces no
     * notificationDistance key.
     */
    @JsonProperty("notificationDistance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getNotificationDistance() { return mNotificationDistance; }

    @Override
    public OoiType getType() { return OoiType.GASTRONOMY; }

    /**
     * Routes to the action's GastronomySnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public GastronomyBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Adds the open state and distance to the base builder chain.
     */
    public abstract static class GastronomyBaseBuilder<B extends GastronomyBaseBuilder<B, T>, T extends GastronomySnippet> extends OoiBaseBuilder<B, T> {
        OpenState mOpenState;
        double mNotificationDistance;

        protected GastronomyBaseBuilder() { }

        /**
         * Copies the base fields, then both gastronomy fields, from the source snippet.
         */
        protected GastronomyBaseBuilder(GastronomySnippet object) {
            super(object);
            mOpenState = object.mOpenState;
            mNotificationDistance = object.mNotificationDistance;
        }

        @JsonProperty("openState")
        public B openState(OpenState openState) { mOpenState = openState; return self(); }

        @JsonProperty("notificationDistance")
        public B notificationDistance(double notificationDistance) { mNotificationDistance = notificationDistance; return self(); }
    }

    public static final class Builder extends GastronomyBaseBuilder<Builder, GastronomySnippet> {
        public Builder() { }

        public Builder(GastronomySnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public GastronomySnippet build() { return new GastronomySnippet(this); }
    }
}
