/*
 * Custom page snippet with no fields of its own: everything it carries comes from OoiSnippetBase.
 * Its classes only fix the type to CUSTOM_PAGE, send visitors to the matching handler and keep the
 * builder chain open for subclasses. Jackson builds it through the nested Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CustomPageSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class CustomPageSnippet extends OoiSnippetBase {
    protected CustomPageSnippet(CustomPageBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.CUSTOM_PAGE; }

    /**
     * Routes the action to the CustomPageSnippet overload of handle.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public CustomPageBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Adds no setters. It passes the generic B and T parameters through to OoiBaseBuilder for this
     * type and any subclass.
     */
    public abstract static class CustomPageBaseBuilder<B extends CustomPageBaseBuilder<B, T>, T extends CustomPageSnippet> extends OoiBaseBuilder<B, T> {

        protected CustomPageBaseBuilder() { }

        protected CustomPageBaseBuilder(CustomPageSnippet object) {
            super(object);
        }
    }

    /**
     * Only the base setters apply. build() wraps their values in a new CustomPageSnippet.
     */
    public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPageSnippet> {
        public Builder() { }

        public Builder(CustomPageSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public CustomPageSnippet build() { return new CustomPageSnippet(this); }
    }
}
