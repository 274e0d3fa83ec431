package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Achievement.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Achievement {
    private final String mTitle;
    private final String mAchievedAt;

    protected Achievement(Builder builder) {
        mTitle = builder.mTitle;
        mAchievedAt = builder.mAchievedAt;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("achievedAt")
    public String getAchievedAt() { return mAchievedAt; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mAchievedAt;

        public Builder() { }

        public Builder(Achievement object) {
            mTitle = object.mTitle;
            mAchievedAt = object.mAchievedAt;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("achievedAt")
        public Builder achievedAt(String achievedAt) { mAchievedAt = achievedAt; return this; }

        public Achievement build() { return new Achievement(this); }
    }
}
