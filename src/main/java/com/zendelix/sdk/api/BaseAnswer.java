/*
 * Holds the two lists of a decoded API answer, contents and errors. Subclasses bind these lists to
 * JSON through Jackson creators. Unknown JSON fields are ignored both on the answer and on each
 * error.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The common shape of API answers: a list of "contents" and a list of "errors".
 *
 * @param <T> The type of the contents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseAnswer<T> {

    private final List<T> mContents;
    private final List<Error> mErrors;

    public BaseAnswer(List<T> contents, List<Error> errors) {
        // A missing contents list becomes an empty list, so getContents never returns null; errors
        // is stored as given and may be null.
        mContents = contents != null ? contents : new ArrayList<>();
        mErrors = errors;
    }

    public List<T> getContents() {
        return mContents;
    }

    public List<Error> getErrors() {
        return mErrors;
    }

    /** One error reported by the API. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        private final String mId;
        private final String mCode;
        private final String mMessage;

        @JsonCreator
        public Error(@JsonProperty("id") String id, @JsonProperty("code") String code, @JsonProperty("message") String message) {
            mId = id;
            mCode = code;
            mMessage = message;
        }

        public String getId() { return mId; }

        public String getCode() { return mCode; }

        public String getMessage() { return mMessage; }

        @Override
        public String toString() {
            return "Error{id=" + mId + ", code=" + mCode + ", message=" + mMessage + "}";
        }
    }
}
