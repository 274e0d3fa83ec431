package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AvalancheReportSnippet extends OoiSnippetBase {
    protected AvalancheReportSnippet(AvalancheReportBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.AVALANCHE_REPORT; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public AvalancheReportBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class AvalancheReportBaseBuilder<B extends AvalancheReportBaseBuilder<B, T>, T extends AvalancheReportSnippet> extends OoiBaseBuilder<B, T> {

        protected AvalancheReportBaseBuilder() { }

        protected AvalancheReportBaseBuilder(AvalancheReportSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends AvalancheReportBaseBuilder<Builder, AvalancheReportSnippet> {
        public Builder() { }

        public Builder(AvalancheReportSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public AvalancheReportSnippet build() { return new AvalancheReportSnippet(this); }
    }
}
