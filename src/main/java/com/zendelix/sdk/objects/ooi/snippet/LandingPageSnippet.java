/*
 * Snippet class for the "landingpage" type. It adds no fields to the ones it shares through
 * OoiSnippetBase, so it exists to map that type name to its own class, report LANDING_PAGE and
 * reach its own visitor overload. Jackson builds it through Builder, whose setters all come from
 * OoiBaseBuilder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class LandingPageSnippet extends OoiSnippetBase {
    protected LandingPageSnippet(LandingPageBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.LANDING_PAGE; }

    /**
     * Overridden because inside this class `this` is a LandingPageSnippet, so
     * handle(LandingPageSnippet) is chosen. The inherited version would reach handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public LandingPageBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class LandingPageBaseBuilder<B extends LandingPageBaseBuilder<B, T>, T extends LandingPageSnippet> extends OoiBaseBuilder<B, T> {

        protected LandingPageBaseBuilder() { }

        protected LandingPageBaseBuilder(LandingPageSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPageSnippet> {
        public Builder() { }

        public Builder(LandingPageSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public LandingPageSnippet build() { return new LandingPageSnippet(this); }
    }
}
