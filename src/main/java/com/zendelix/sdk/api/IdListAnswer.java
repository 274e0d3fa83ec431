/*
 * Maps the JSON fields of an id list answer onto the base id list answer, and skips any field not
 * named here when reading.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

import java.util.List;

/** The API's answer to an id list request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdListAnswer extends BaseIdListAnswer {

    /**
     * Jackson calls this constructor with each named field, or null when that field is absent, and
     * every value goes unchanged to the base class.
     */
    @JsonCreator
    public IdListAnswer(
            @JsonProperty("contents") List<IdObject> contents,
            @JsonProperty("errors") List<Error> errors,
            @JsonProperty("numFound") Integer numFound,
            @JsonProperty("startIndex") Integer startIndex,
            @JsonProperty("remaining") Integer remaining
    ) {
        super(contents, errors, numFound, startIndex, remaining);
    }
}
