package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents query answers with an array of id objects wrapped in a json object.
 * In addition to the model response it has pagination information and (potentially)
 * other json fields and values.
 */
public class BaseIdListAnswer extends BaseAnswer<IdObject> implements IdListResponse, Validatable {

    private final Integer mNumFound;
    private final Integer mStartIndex;
    private final Integer mRemaining;

    private final Map<String, Object> mAdditionalFields;

    @JsonCreator
    public BaseIdListAnswer(
            @JsonProperty("contents") List<IdObject> contents,
            @JsonProperty("errors") List<Error> errors,
            @JsonProperty("numFound") Integer numFound,
            @JsonProperty("startIndex") Integer startIndex,
            @JsonProperty("remaining") Integer remaining
    ) {
        super(contents, errors);
        // Missing pagination fields are derived from the contents: with 10 contents, no numFound
        // and startIndex 4, numFound is 10, startIndex 4 and remaining 6.
        mNumFound = numFound != null ? numFound : getContents().size();
        mStartIndex = startIndex != null ? startIndex : 0;
        mRemaining = remaining != null ? remaining : mNumFound - mStartIndex;

        // Filled by set() with every JSON field that has no constructor property.
        mAdditionalFields = new HashMap<>();

        System.out.println("Created BaseIdListAnswer with " + getIds().size() + " ids (numFound=" + mNumFound + ")");
    }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getContextData() {
        return mAdditionalFields;
    }

    @Override
    public List<String> getIds() {
        return CollectionUtils.asIdList(getContents());
    }

    /**
     * Never throws on unboxing, because the constructor sets every count field to a non-null
     * value.
     */
    @Override
    public int getRemaining() {
        return mRemaining;
    }

    @Override
    public int getStartIndex() {
        return mStartIndex;
    }

    /**
     * Returns the total amount of ids for this query.
     * In case the answer is not paginated this equals the list contents count.
     *
     * @return the total amount of items for this query
     */
    @Override
    public int getTotalCount() {
        return mNumFound;
    }

    @Override
    public boolean isValid() {
        // The constructor gives both fields a value, so every instance built through it reports
        // valid.
        return (mNumFound != null && mStartIndex != null);
    }

    /**
     * Writes into the same map that getContextData() returns, not into a copy.
     */
    @JsonAnySetter
    public void set(String name, Object value) {
        mAdditionalFields.put(name, value);
    }

}
