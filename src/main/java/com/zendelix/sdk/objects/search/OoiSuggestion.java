/*
 * Holds a suggested content object, which Jackson builds through Builder. The builder's id, point
 * and bbox methods take the JSON properties of those names. build() copies them into final fields,
 * so later builder calls do not change a suggestion already built. isValid also requires an id,
 * and apply() passes the suggestion to the OoiSuggestion overload of an ISuggestionAction.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggested content object (tour, POI, hut, region...): its id, point and box.
 */
@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion
    extends Suggestion
{
    private final String mId;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private OoiSuggestion(Builder builder)
    {
        super(builder);
        // Copies the builder's references once; the suggestion keeps them for its whole life.
        mId = builder.mId;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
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
        // Valid only when the base checks pass and an id is present; a suggestion without "id"
        // fails even with a point and box.
        return super.isValid() && mId != null;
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
        extends Suggestion.Builder<OoiSuggestion, Builder>
    {
        private String mId;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder()
        {
            // Passes null where the other suggestion builders pass a fixed Type.
            super(null);
        }

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            // Returning the builder lets calls chain, as in builder().id(x).point(p).build().
            return this;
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
        public OoiSuggestion build()
        {
            return new OoiSuggestion(this);
        }
    }
}
