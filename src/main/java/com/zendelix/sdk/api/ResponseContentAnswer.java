/*
 * Turns an answer's contents and errors into a result: the contents when no error came, otherwise
 * an ApiException built from the error list.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * An answer whose contents are the result of the request; reported errors make the request fail.
 */
public class ResponseContentAnswer<T> extends BaseAnswer<T> implements ApiResponse<T> {

    @JsonCreator
    public ResponseContentAnswer(@JsonProperty("contents") List<T> contents, @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }

    @Override
    public List<T> getOrNull() {
        // With any error the contents are withheld, even when some came along.
        return exceptionOrNull() == null ? getContents() : null;
    }

    @Override
    public Throwable exceptionOrNull() {
        // A missing error list and an empty one both count as success.
        if (getErrors() == null || getErrors().isEmpty()) {
            return null;
        }
        // A new exception is made on each call, with the errors' array string as its message, such
        // as "[e1, e2]".
        return new ApiException(Arrays.toString(getErrors().toArray(new Error[0])), null);
    }
}
