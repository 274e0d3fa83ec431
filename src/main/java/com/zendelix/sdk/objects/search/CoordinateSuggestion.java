/*
 * Holds a coordinate suggestion, which Jackson builds through its Builder. Everything it holds
 * comes from PointSuggestion; the builder fixes the type as COORDINATE. apply() passes it to the
 * matching ISuggestionAction overload.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A suggested coordinate, e.g. the position a typed-in coordinate or address code stands for.
 */
@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion
    extends PointSuggestion
{
    /**
     * Private, so instances come only from Builder.build().
     */
    private CoordinateSuggestion(Builder builder)
    {
        super(builder);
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
        extends PointSuggestion.Builder<CoordinateSuggestion, Builder>
    {
        public Builder()
        {
            // Passing COORDINATE here fixes the suggestion's type before any JSON field is set.
            super(Type.COORDINATE);
        }

        @Override
        public CoordinateSuggestion build()
        {
            return new CoordinateSuggestion(this);
        }
    }
}
