package com.zendelix.sdk.objects.search;

/**
 * Visitor over the kinds of {@link Suggestion}: {@link Suggestion#apply} calls the overload that
 * matches the suggestion.
 */
public interface ISuggestionAction
{
    void handle(SearchSuggestion suggestion);

    void handle(CoordinateSuggestion suggestion);

    void handle(LocationSuggestion suggestion);

    void handle(OoiSuggestion suggestion);

    void handle(EnterCoordinatesSuggestion suggestion);
}
