/*
 * Jackson builds it through the creator from the contents and errors fields, and BaseAnswer then
 * turns missing contents into an empty list.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** An answer carrying content objects. */
public class ContentsAnswer<T> extends BaseAnswer<T> {

    @JsonCreator
    public ContentsAnswer(@JsonProperty("contents") List<T> contents, @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }
}
