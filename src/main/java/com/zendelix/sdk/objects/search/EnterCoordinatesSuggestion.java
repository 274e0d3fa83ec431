/*
 * Holds the entry that lets the user type in coordinates, built through its Builder. It extends
 * Suggestion rather than PointSuggestion, so it carries no point. The builder fixes the type as
 * ENTER_COORDINATES.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The entry that lets the user type in coordinates.
 */
@JsonDeserialize(builder = EnterCoordinatesSuggestion.Builder.class)
public class EnterCoordinatesSuggestion
    extends Suggestion
{
    private EnterCoordinatesSuggestion(Builder builder)
    {
        super(builder);
    }

    @Override
    public void apply(ISuggestionAction action)
    {
        // Calls handle(EnterCoordinatesSuggestion) on the action.
        action.handle(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
        extends Suggestion.Builder<EnterCoordinatesSuggestion, Builder>
    {
        public Builder()
        {
            // The type is fixed here, since no JSON field for it is read by this builder.
            super(Type.ENTER_COORDINATES);
        }

        @Override
        public EnterCoordinatesSuggestion build()
        {
            return new EnterCoordinatesSuggestion(this);
        }
    }
}
