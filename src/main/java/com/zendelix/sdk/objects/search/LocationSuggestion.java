/*
 * Holds a place suggestion, built through its Builder. Its point data comes from PointSuggestion,
 * and the builder fixes the type as LOCATION. apply() passes it to the matching ISuggestionAction
 * overload.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A suggested place: a point and the box around it.
 */
@JsonDeserialize(builder = LocationSuggestion.Builder.class)
public class LocationSuggestion
    extends PointSuggestion
{
    private LocationSuggestion(Builder builder)
    {
        super(builder);
    }

    @Override
    public void apply(ISuggestionAction action)
    {
        // Calls handle(LocationSuggestion) on the action.
        action.handle(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
        extends PointSuggestion.Builder<LocationSuggestion, Builder>
    {
        public Builder()
        {
            // Fixes the type as LOCATION for every suggestion this builder makes.
            super(Type.LOCATION);
        }

        @Override
        public LocationSuggestion build()
        {
            return new LocationSuggestion(this);
        }
    }
}
