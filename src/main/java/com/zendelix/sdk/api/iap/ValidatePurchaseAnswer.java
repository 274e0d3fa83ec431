package com.zendelix.sdk.api.iap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.BaseAnswer;

import java.util.List;

/** The server's answer to a purchase validation: the validated purchase as content, or errors. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatePurchaseAnswer extends BaseAnswer<Object> {

    @JsonCreator
    public ValidatePurchaseAnswer(@JsonProperty("contents") List<Object> contents, @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }
}
