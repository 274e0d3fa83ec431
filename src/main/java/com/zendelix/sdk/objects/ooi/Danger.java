package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Danger.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Danger {
    private final Daytime mDaytime;
    private final DangerLevels mDangerLevels;

    protected Danger(Builder builder) {
        mDaytime = builder.mDaytime;
        mDangerLevels = builder.mDangerLevels;
    }

    @JsonProperty("daytime")
    public Daytime getDaytime() { return mDaytime; }

    @JsonProperty("dangerLevels")
    public DangerLevels getDangerLevels() { return mDangerLevels; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Daytime mDaytime;
        private DangerLevels mDangerLevels;

        public Builder() { }

        public Builder(Danger object) {
            mDaytime = object.mDaytime;
            mDangerLevels = object.mDangerLevels;
        }

        @JsonProperty("daytime")
        public Builder daytime(Daytime daytime) { mDaytime = daytime; return this; }

        @JsonProperty("dangerLevels")
        public Builder dangerLevels(DangerLevels dangerLevels) { mDangerLevels = dangerLevels; return this; }

        public Danger build() { return new Danger(this); }
    }
}
