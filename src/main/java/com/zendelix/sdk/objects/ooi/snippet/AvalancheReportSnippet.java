/*
 * Snippet of type AVALANCHE_REPORT carrying one Report on top of the OoiSnippetBase fields.
 * Jackson reads it through the concrete Builder. The generic AvalancheReportBaseBuilder holds the
 * report setter so that subclass builders inherit it with their own return type. apply dispatches
 * to the matching OoiSnippetAction handle overload.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Report;

@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AvalancheReportSnippet extends OoiSnippetBase {
    private final Report mReport;

    /**
     * Accepts any builder in the hierarchy, so a subclass snippet can pass its own builder and get
     * the report copied here.
     */
    protected AvalancheReportSnippet(AvalancheReportBaseBuilder<?, ?> builder) {
        super(builder);
        mReport = builder.mReport;
    }

    @JsonProperty("report")
    public Report getReport() { return mReport; }

    @Override
    public OoiType getType() { return OoiType.AVALANCHE_REPORT; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public AvalancheReportBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class AvalancheReportBaseBuilder<B extends AvalancheReportBaseBuilder<B, T>, T extends AvalancheReportSnippet> extends OoiBaseBuilder<B, T> {

        Report mReport;

        protected AvalancheReportBaseBuilder() { }

        protected AvalancheReportBaseBuilder(AvalancheReportSnippet object) {
            super(object);
            mReport = object.mReport;
        }

        @JsonProperty("report")
        public B report(Report report) { mReport = report; return self(); }
    }

    public static final class Builder extends AvalancheReportBaseBuilder<Builder, AvalancheReportSnippet> {
        public Builder() { }

        /**
         * Delegates to the base copy constructor, which copies the OoiSnippetBase state first and
         * then the report.
         */
        public Builder(AvalancheReportSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public AvalancheReportSnippet build() { return new AvalancheReportSnippet(this); }
    }
}
