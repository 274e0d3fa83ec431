/*
 * Immutable record of a title and a logo id, built on top of IdObject and read from JSON through
 * the nested Builder. The Builder extends IdObject.BaseBuilder, so build() passes one builder
 * carrying both the inherited and the local values to the constructor.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = LogonOrganization.Builder.class)
public class LogonOrganization extends IdObject {
    private final String mTitle;
    private final String mLogoId;

    /**
     * IdObject's constructor runs first with the same builder, and only then are the title and
     * logo id copied.
     */
    protected LogonOrganization(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mLogoId = builder.mLogoId;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("logoId")
    public String getLogoId() { return mLogoId; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, LogonOrganization> {
        String mTitle;
        String mLogoId;

        public Builder() { }

        /**
         * super(object) copies the inherited part before the two local fields are taken from the
         * object.
         */
        public Builder(LogonOrganization object) {
            super(object);
            mTitle = object.mTitle;
            mLogoId = object.mLogoId;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public LogonOrganization build() { return new LogonOrganization(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("logoId")
        public Builder logoId(String logoId) { mLogoId = logoId; return this; }
    }
}
