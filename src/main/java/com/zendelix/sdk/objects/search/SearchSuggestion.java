/*
 * A suggestion of the free text search kind. Its builder starts with the type set to SEARCH, and
 * apply() sends it to the action's handler for this class.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A suggestion to run a free text search for its title.
 */
@JsonDeserialize(builder = SearchSuggestion.Builder.class)
public class SearchSuggestion
    extends Suggestion
{
    private SearchSuggestion(Builder builder)
    {
        super(builder);
    }

    @Override
    public void apply(ISuggestionAction action)
    {
        // Overload resolution at compile time picks the handle method that takes a
        // SearchSuggestion.
        action.handle(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
        extends Suggestion.Builder<SearchSuggestion, Builder>
    {
        /**
         * Public so Jackson can create it. The type starts as SEARCH, but a "type" field in the
         * JSON still passes through type().
         */
        public Builder()
        {
            super(Type.SEARCH);
        }

        @Override
        public SearchSuggestion build()
        {
            return new SearchSuggestion(this);
        }
    }
}
