/*
 * Guide snippet that holds one Category in guideCategory alongside the OoiSnippetBase fields.
 * Jackson builds it through the nested Builder's guideCategory setter and build(). newBuilder()
 * starts a Builder with the current category and base fields.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;

@JsonDeserialize(builder = GuideSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class GuideSnippet extends OoiSnippetBase {
    private final Category mGuideCategory;

    /**
     * The Category reference is kept as given, and may be null.
     */
    protected GuideSnippet(GuideBaseBuilder<?, ?> builder) {
        super(builder);
        mGuideCategory = builder.mGuideCategory;
    }

    @JsonProperty("guideCategory")
    public Category getGuideCategory() { return mGuideCategory; }

    @Override
    public OoiType getType() { return OoiType.GUIDE; }

    /**
     * Dispatches to the action's GuideSnippet handler.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public GuideBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Adds only the category setter to the base builder chain.
     */
    public abstract static class GuideBaseBuilder<B extends GuideBaseBuilder<B, T>, T extends GuideSnippet> extends OoiBaseBuilder<B, T> {
        Category mGuideCategory;

        protected GuideBaseBuilder() { }

        /**
         * Copies the base fields, then the category reference.
         */
        protected GuideBaseBuilder(GuideSnippet object) {
            super(object);
            mGuideCategory = object.mGuideCategory;
        }

        @JsonProperty("guideCategory")
        public B guideCategory(Category guideCategory) { mGuideCategory = guideCategory; return self(); }
    }

    /**
     * Concrete builder; self() returns this so guideCategory() chains as Builder.
     */
    public static final class Builder extends GuideBaseBuilder<Builder, GuideSnippet> {
        public Builder() { }

        public Builder(GuideSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public GuideSnippet build() { return new GuideSnippet(this); }
    }
}
