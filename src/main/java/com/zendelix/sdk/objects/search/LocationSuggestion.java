package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggested place: a point and the box around it.
 */
@JsonDeserialize(builder = LocationSuggestion.Builder.class)
public class LocationSuggestion
    extends Suggestion
{
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private LocationSuggestion(Builder builder)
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
        extends Suggestion.Builder<LocationSuggestion, Builder>
    {
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder()
        {
            super(Type.LOCATION);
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
        public LocationSuggestion build()
        {
            return new LocationSuggestion(this);
        }
    }
}
