/*
 * Describes one coordinate reading as a format Type, a display title and the coordinate text
 * itself, deserialized through the nested Builder. Type maps each constant to the lowercase string
 * used in JSON, writing that string through getRawValue() and reading it back through from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CoordinatesItem.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CoordinatesItem {
    private final Type mType;
    private final String mTitle;
    /**
     * Kept as plain text whatever the format; nothing here parses it, so interpreting it according
     * to getType() is up to the caller.
     */
    private final String mValue;

    protected CoordinatesItem(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mValue = builder.mValue;
    }

    @JsonProperty("type")
    public Type getType() { return mType; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("value")
    public String getValue() { return mValue; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static enum Type {
        DD("dd"),
        DMS("dms"),
        UTM("utm"),
        W3W("w3w"),
        BRITISH("british"),
        OSIGRID("osigrid"),
        SWISS("swiss"),
        OTHER("other");

        /**
         * Public and final, so the raw string can be read directly as well as through
         * getRawValue().
         */
        public final String mRawValue;

        Type(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        @JsonCreator
        public static Type from(String rawValue) {
            // A linear, case-sensitive match against each raw value: "utm" gives UTM, while "UTM",
            // an unlisted format or null matches nothing and falls through.
            for (Type value : values()) if (value.mRawValue.equals(rawValue)) return value;
            // Unrecognized input becomes a null type rather than OTHER or an exception, so callers
            // of getType() must handle null.
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Type mType;
        private String mTitle;
        private String mValue;

        public Builder() { }

        public Builder(CoordinatesItem object) {
            mType = object.mType;
            mTitle = object.mTitle;
            mValue = object.mValue;
        }

        @JsonProperty("type")
        public Builder type(Type type) { mType = type; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("value")
        public Builder value(String value) { mValue = value; return this; }

        public CoordinatesItem build() { return new CoordinatesItem(this); }
    }
}
