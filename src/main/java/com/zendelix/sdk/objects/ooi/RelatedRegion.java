/*
 * Describes a linked region by a title and a Type that is either a region or a custom area, on top
 * of what IdObject holds. Type converts to and from its lowercase JSON string. The Builder extends
 * IdObject.BaseBuilder and is what both Jackson and callers use to assemble an instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion extends IdObject {
    private final String mTitle;
    private final Type mType;

    protected RelatedRegion(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mType = builder.mType;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("type")
    public Type getType() { return mType; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * The raw string, not the constant name, is what JSON carries in both directions.
     */
    public static enum Type {
        REGION("region"),
        CUSTOMAREA("customarea");

        public final String mRawValue;

        Type(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Matching is exact and case-sensitive. "customarea" gives CUSTOMAREA, while "CustomArea",
         * any unknown string or null gives null, which leaves the type unset.
         */
        @JsonCreator
        public static Type from(String rawValue) {
            for (Type value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, RelatedRegion> {
        String mTitle;
        Type mType;

        public Builder() { }

        public Builder(RelatedRegion object) {
            super(object);
            mTitle = object.mTitle;
            mType = object.mType;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public RelatedRegion build() { return new RelatedRegion(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("type")
        public Builder type(Type type) { mType = type; return this; }
    }
}
