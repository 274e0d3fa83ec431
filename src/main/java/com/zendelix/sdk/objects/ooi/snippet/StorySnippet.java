/*
 * Adds no fields to the shared snippet data; it fixes the type to STORY and, in apply, sends
 * itself to the action's handle overload for stories. Its builder levels only forward to the base
 * builder. Jackson reads JSON through the final Builder, and newBuilder copies the base fields
 * into a new builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = StorySnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class StorySnippet extends OoiSnippetBase {
    /**
     * The base constructor sets every value from the builder.
     */
    protected StorySnippet(StoryBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.STORY; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public StoryBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class StoryBaseBuilder<B extends StoryBaseBuilder<B, T>, T extends StorySnippet> extends OoiBaseBuilder<B, T> {

        protected StoryBaseBuilder() { }

        protected StoryBaseBuilder(StorySnippet object) {
            super(object);
        }
    }

    public static final class Builder extends StoryBaseBuilder<Builder, StorySnippet> {
        public Builder() { }

        public Builder(StorySnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public StorySnippet build() { return new StorySnippet(this); }
    }
}
