/*
 * Snippet class for the "literature" type, with only the shared OoiSnippetBase fields. Its value
 * is the distinct class: getType reports LITERATURE and apply reaches the literature overload of
 * OoiSnippetAction. Jackson reads it through Builder, and newBuilder copies an instance back into
 * one.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class LiteratureSnippet extends OoiSnippetBase {
    protected LiteratureSnippet(LiteratureBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.LITERATURE; }

    /**
     * Overridden so overload resolution sees LiteratureSnippet and picks handle(LiteratureSnippet)
     * rather than the OoiSnippet fallback.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public LiteratureBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class LiteratureBaseBuilder<B extends LiteratureBaseBuilder<B, T>, T extends LiteratureSnippet> extends OoiBaseBuilder<B, T> {

        protected LiteratureBaseBuilder() { }

        protected LiteratureBaseBuilder(LiteratureSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends LiteratureBaseBuilder<Builder, LiteratureSnippet> {
        public Builder() { }

        public Builder(LiteratureSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public LiteratureSnippet build() { return new LiteratureSnippet(this); }
    }
}
