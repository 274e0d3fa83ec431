/*
 * Decodes one page of an id-list answer, with its objects and paging counters, and serves it to
 * the paging code as an id-data list response. The ids are taken from the objects themselves. Any
 * JSON field without a creator parameter is kept in a map, which is returned as context data and
 * written back on serialization.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.paging.IdDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A block of an id list whose objects come along with their ids. */
public class ContentsIdDataListAnswer<T extends Identifiable> extends BaseAnswer<T>
        implements IdDataProvider.IdDataListResponse<T> {

    private final int mNumFound;
    private final int mStartIndex;
    private final int mRemaining;
    private final Map<String, Object> mAdditionalFields = new HashMap<>();

    @JsonCreator
    public ContentsIdDataListAnswer(
            @JsonProperty("contents") List<T> contents,
            @JsonProperty("errors") List<Error> errors,
            @JsonProperty("numFound") Integer numFound,
            @JsonProperty("startIndex") Integer startIndex,
            @JsonProperty("remaining") Integer remaining
    ) {
        // Unlike in BaseAnswer, a missing errors list becomes an empty list here.
        super(contents, errors != null ? errors : new ArrayList<>());
        mNumFound = numFound != null ? numFound : getContents().size();
        mStartIndex = startIndex != null ? startIndex : 0;
        // Missing counters are derived: numFound defaults to the page size, startIndex to 0, and
        // remaining to what follows this page, never below zero. For example, numFound 50,
        // startIndex 20 and 10 contents give 50 − 20 − 10 = 20.
        mRemaining = remaining != null ? remaining : Math.max(0, mNumFound - mStartIndex - getContents().size());
    }

    @Override
    public List<T> getData() {
        return getContents();
    }

    @Override
    public List<String> getIds() {
        // Ids keep the order of the contents, and an item without an id adds null.
        List<String> ids = new ArrayList<>();
        for (T item : getContents()) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Override
    public int getStartIndex() { return mStartIndex; }

    @Override
    public int getTotalCount() { return mNumFound; }

    @Override
    public int getRemaining() { return mRemaining; }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getContextData() { return mAdditionalFields; }

    /**
     * Jackson calls this for each field not bound by the creator; a repeated name keeps the last
     * value.
     */
    @JsonAnySetter
    public void set(String name, Object value) {
        mAdditionalFields.put(name, value);
    }
}
