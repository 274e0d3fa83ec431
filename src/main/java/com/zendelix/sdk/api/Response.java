package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A typed API answer, read as the answer type {@code A} carrying objects of type {@code T}.
 */
public class Response<A, T> extends ResponseContentAnswer<T> {

    @JsonCreator
    public Response(@JsonProperty("contents") List<T> contents, @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }
}
