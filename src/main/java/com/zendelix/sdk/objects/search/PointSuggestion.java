/*
 * Base for suggestions that carry a map position: it adds a point and a bounding box to the type,
 * title and subtitle kept by Suggestion. A subclass builder extends the nested Builder, and the
 * constructor copies both values from it.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggestion that stands for a point and the box around it; valid once it has the point.
 */
public abstract class PointSuggestion
    extends Suggestion
{
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    protected PointSuggestion(Builder<?, ?> builder)
    {
        super(builder);
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
    }

    @JsonProperty("point")
    public ApiLocation getPoint()
    {
        return mPoint;
    }

    @JsonProperty("bbox")
    public BoundingBox getBbox()
    {
        return mBbox;
    }

    /**
     * Adds one more condition to the base check, which needs a type and a title: the point must
     * also be set. A missing bbox does not make the suggestion invalid.
     */
    @Override
    @JsonIgnore
    public boolean isValid()
    {
        return super.isValid() && mPoint != null;
    }

    /**
     * T is the suggestion type being built and B the concrete builder, so point() and bbox()
     * return B through self() and calls can be chained.
     */
    public abstract static class Builder<T extends PointSuggestion, B extends Builder<T, B>>
        extends Suggestion.Builder<T, B>
    {
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        protected Builder(Type type)
        {
            super(type);
        }

        @JsonProperty("point")
        public B point(ApiLocation point)
        {
            mPoint = point;
            return self();
        }

        @JsonProperty("bbox")
        public B bbox(BoundingBox bbox)
        {
            mBbox = bbox;
            return self();
        }
    }
}
