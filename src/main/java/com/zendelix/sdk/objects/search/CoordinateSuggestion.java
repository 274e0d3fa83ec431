package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggested coordinate, e.g. the position a typed-in coordinate or address code stands for.
 */
@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion
    extends Suggestion
{
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private CoordinateSuggestion(Builder builder)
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

    @Override
    @JsonIgnore
    public boolean isValid()
    {
        return super.isValid() && mPoint != null;
    }

    @Override
    public void apply(ISuggestionAction action)
    {
        action.handle(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
        extends Suggestion.Builder<CoordinateSuggestion, Builder>
    {
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder()
        {
            super(Type.COORDINATE);
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point)
        {
            mPoint = point;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox)
        {
            mBbox = bbox;
            return this;
        }

        @Override
        public CoordinateSuggestion build()
        {
            return new CoordinateSuggestion(this);
        }
    }
}
