/*
 * Adds a title to the id-bearing base type IdObject. Jackson reads JSON through the nested
 * Builder, which extends IdObject.BaseBuilder, so the inherited builder fills the base fields and
 * super(builder) passes them up.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = OutdoorQualification.Builder.class)
public class OutdoorQualification extends IdObject {
    private final String mTitle;

    protected OutdoorQualification(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, OutdoorQualification> {
        String mTitle;

        public Builder() { }

        /**
         * super(object) copies the base fields before the title is copied.
         */
        public Builder(OutdoorQualification object) {
            super(object);
            mTitle = object.mTitle;
        }

        /**
         * Returns this, typed as the concrete Builder named as BaseBuilder's first type argument.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public OutdoorQualification build() { return new OutdoorQualification(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }
    }
}
