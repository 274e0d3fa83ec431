package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo extends IdObject {
    private final String mTitle;
    private final String mText;

    protected ProtectedAreaInfo(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mText = builder.mText;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("text")
    public String getText() { return mText; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ProtectedAreaInfo> {
        String mTitle;
        String mText;

        public Builder() { }

        public Builder(ProtectedAreaInfo object) {
            super(object);
            mTitle = object.mTitle;
            mText = object.mText;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public ProtectedAreaInfo build() { return new ProtectedAreaInfo(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("text")
        public Builder text(String text) { mText = text; return this; }
    }
}
