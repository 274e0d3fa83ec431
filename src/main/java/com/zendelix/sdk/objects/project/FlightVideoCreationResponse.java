package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to a flight video request: the id of the video being made.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightVideoCreationResponse
{
    @JsonProperty("id")
    private String mId;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }
}
