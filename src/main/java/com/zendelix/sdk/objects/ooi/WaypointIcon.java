/*
 * Immutable JSON value that names a waypoint icon through the Name enum. Jackson reads it through
 * Builder and writes it without null fields. Name maps to and from its raw JSON string through
 * @JsonValue and @JsonCreator.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WaypointIcon.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WaypointIcon {
    private final Name mName;

    protected WaypointIcon(Builder builder) {
        mName = builder.mName;
    }

    @JsonProperty("name")
    public Name getName() { return mName; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static enum Name {
        FLAG("flag");

        public final String mRawValue;

        Name(String rawValue) { mRawValue = rawValue; }

        /**
         * Serializes the constant as its raw string, so FLAG is written as "flag" rather than as
         * the enum name.
         */
        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Linear scan over values(). A string with no match, such as "pin", or a null input
         * returns null instead of throwing. The icon's name is then null, and under NON_NULL it is
         * left out when written again.
         */
        @JsonCreator
        public static Name from(String rawValue) {
            for (Name value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Name mName;

        public Builder() { }

        public Builder(WaypointIcon object) {
            mName = object.mName;
        }

        @JsonProperty("name")
        public Builder name(Name name) { mName = name; return this; }

        public WaypointIcon build() { return new WaypointIcon(this); }
    }
}
