/*
 * Describes a linked object by stage number, type, title, category and point, on top of what
 * IdObject holds. Its Builder extends the generic IdObject.BaseBuilder, so construction first
 * hands the builder to IdObject and then copies this class's five fields. Jackson reads it through
 * that Builder's @JsonProperty setters and build().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

@JsonDeserialize(builder = RelatedOoi.Builder.class)
public class RelatedOoi extends IdObject {
    private final int mStage;
    private final OoiType mType;
    private final String mTitle;
    private final Category mCategory;
    private final ApiLocation mPoint;

    /**
     * super(builder) must run first, as Java requires, and lets IdObject take its own values from
     * the same builder.
     */
    protected RelatedOoi(Builder builder) {
        super(builder);
        mStage = builder.mStage;
        mType = builder.mType;
        mTitle = builder.mTitle;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
    }

    /**
     * An unset stage is 0, and NON_DEFAULT leaves it out of the output.
     */
    @JsonProperty("stage")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getStage() { return mStage; }

    @JsonProperty("type")
    public OoiType getType() { return mType; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("category")
    public Category getCategory() { return mCategory; }

    @JsonProperty("point")
    public ApiLocation getPoint() { return mPoint; }

    /**
     * Overrides the IdObject method, so code holding only an IdObject still gets a builder of this
     * concrete type.
     */
    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * The type parameters name this Builder and the type it builds, giving the base builder the
     * concrete classes to work with.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, RelatedOoi> {
        int mStage;
        OoiType mType;
        String mTitle;
        Category mCategory;
        ApiLocation mPoint;

        public Builder() { }

        public Builder(RelatedOoi object) {
            super(object);
            mStage = object.mStage;
            mType = object.mType;
            mTitle = object.mTitle;
            mCategory = object.mCategory;
            mPoint = object.mPoint;
        }

        /**
         * Returns this as the concrete Builder, the type given as BaseBuilder's first type
         * parameter.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public RelatedOoi build() { return new RelatedOoi(this); }

        @JsonProperty("stage")
        public Builder stage(int stage) { mStage = stage; return this; }

        @JsonProperty("type")
        public Builder type(OoiType type) { mType = type; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("category")
        public Builder category(Category category) { mCategory = category; return this; }

        @JsonProperty("point")
        public Builder point(ApiLocation point) { mPoint = point; return this; }
    }
}
