/*
 * Holds the ids of a search answer and builds new answers. Jackson fills it through the annotated
 * constructor. The Builder creates an answer from scratch, or newBuilder creates one from an
 * existing answer. build() constructs the answer first and then puts every collected context entry
 * onto it, with the filter suggestions applied last.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.BaseIdListAnswer;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ids a search or filter found, with paging and, in the context data, the filter
 * suggestions and the query that was used.
 */
public class SearchIdListAnswer
    extends BaseIdListAnswer
{
    /** Context data key of the filter suggestions, an array of {@link FilterSuggestion}. */
    public static final String CONTEXT_DATA_KEY_FILTER_SUGGESTIONS = "filterSuggestions";
    /** Context data key of the query the answer was loaded with. */
    public static final String CONTEXT_DATA_KEY_USED_QUERY = "usedQuery";

    @JsonCreator
    public SearchIdListAnswer(
        @JsonProperty("contents") List<IdObject> contents,
        @JsonProperty("errors") List<Error> errors,
        @JsonProperty("numFound") Integer numFound,
        @JsonProperty("startIndex") Integer startIndex,
        @JsonProperty("remaining") Integer remaining,
        @JsonProperty(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS) FilterSuggestion[] filterSuggestions)
    {
        super(contents, errors, numFound, startIndex, remaining);
        // Only an array that is present is stored, so an answer without suggestions gets no entry
        // for this key from the constructor.
        if (filterSuggestions != null)
        {
            set(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS, filterSuggestions);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /** A builder holding this answer's contents, counts and context data. */
    public Builder newBuilder()
    {
        // Errors and remaining are not carried over. The total count goes back in as numFound.
        Builder builder = builder().contents(getContents()).numFound(getTotalCount()).startIndex(getStartIndex());
        // Each context entry, including a filter suggestions array and a used query, is passed to
        // the builder as the same object, in iteration order.
        for (Map.Entry<String, Object> entry : getContextData().entrySet())
        {
            builder.set(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    public static final class Builder
    {
        private List<IdObject> mContents;
        private Integer mNumFound;
        private Integer mStartIndex;
        private FilterSuggestion[] mFilterSuggestions;
        /**
         * Insertion ordered, so build() applies entries in the order set() was called. Setting the
         * same key twice keeps its first position and the last value.
         */
        private final Map<String, Object> mContextData = new LinkedHashMap<>();

        public Builder contents(List<IdObject> contents)
        {
            mContents = contents;
            return this;
        }

        public Builder numFound(Integer numFound)
        {
            mNumFound = numFound;
            return this;
        }

        public Builder startIndex(Integer startIndex)
        {
            mStartIndex = startIndex;
            return this;
        }

        public Builder filterSuggestions(List<FilterSuggestion> filterSuggestions)
        {
            // Copies the list into a new array, the form the constructor stores, so later changes
            // to the list do not reach the answer. Passing null clears an earlier value.
            mFilterSuggestions = filterSuggestions != null ? filterSuggestions.toArray(new FilterSuggestion[0]) : null;
            return this;
        }

        public Builder usedQuery(GetQuery usedQuery)
        {
            return set(CONTEXT_DATA_KEY_USED_QUERY, usedQuery);
        }

        /** Adds a context data value. */
        public Builder set(String key, Object value)
        {
            mContextData.put(key, value);
            return this;
        }

        public SearchIdListAnswer build()
        {
            // Errors, remaining and filter suggestions are passed as null. The suggestions are set
            // below instead, after the context entries.
            SearchIdListAnswer answer = new SearchIdListAnswer(mContents, null, mNumFound, mStartIndex, null, null);
            for (Map.Entry<String, Object> entry : mContextData.entrySet())
            {
                answer.set(entry.getKey(), entry.getValue());
            }
            // Applied last, so a list given to filterSuggestions() replaces any array put under
            // the same key through set() or copied by newBuilder(). If no list was given, that
            // copied entry stays.
            if (mFilterSuggestions != null)
            {
                answer.set(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS, mFilterSuggestions);
            }
            return answer;
        }
    }
}
