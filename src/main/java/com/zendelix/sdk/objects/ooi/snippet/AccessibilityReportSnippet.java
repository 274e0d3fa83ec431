/*
 * Snippet of type ACCESSIBILITY_REPORT that adds no fields to OoiSnippetBase. JsonTypeInfo NONE
 * means no type id is written or expected for this concrete class. apply hands the snippet to the
 * OoiSnippetAction handle overload chosen by its static type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AccessibilityReportSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AccessibilityReportSnippet extends OoiSnippetBase {
    protected AccessibilityReportSnippet(AccessibilityReportBaseBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public OoiType getType() { return OoiType.ACCESSIBILITY_REPORT; }

    /**
     * Double dispatch: because this is typed as AccessibilityReportSnippet, the compiler picks the
     * matching handle overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public AccessibilityReportBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * B is the concrete builder and T the snippet it builds, so subclasses can extend both. It
     * adds only the copy-constructor path on top of OoiBaseBuilder.
     */
    public abstract static class AccessibilityReportBaseBuilder<B extends AccessibilityReportBaseBuilder<B, T>, T extends AccessibilityReportSnippet> extends OoiBaseBuilder<B, T> {

        protected AccessibilityReportBaseBuilder() { }

        protected AccessibilityReportBaseBuilder(AccessibilityReportSnippet object) {
            super(object);
        }
    }

    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReportSnippet> {
        public Builder() { }

        public Builder(AccessibilityReportSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public AccessibilityReportSnippet build() { return new AccessibilityReportSnippet(this); }
    }
}
