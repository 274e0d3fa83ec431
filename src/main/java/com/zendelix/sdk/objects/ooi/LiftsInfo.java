package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LiftsInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LiftsInfo {
    private final int mTotal;
    private final int mOpen;

    protected LiftsInfo(Builder builder) {
        mTotal = builder.mTotal;
        mOpen = builder.mOpen;
    }

    @JsonProperty("total")
    public int getTotal() { return mTotal; }

    @JsonProperty("open")
    public int getOpen() { return mOpen; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mTotal;
        private int mOpen;

        public Builder() { }

        public Builder(LiftsInfo object) {
            mTotal = object.mTotal;
            mOpen = object.mOpen;
        }

        @JsonProperty("total")
        public Builder total(int total) { mTotal = total; return this; }

        @JsonProperty("open")
        public Builder open(int open) { mOpen = open; return this; }

        public LiftsInfo build() { return new LiftsInfo(this); }
    }
}
