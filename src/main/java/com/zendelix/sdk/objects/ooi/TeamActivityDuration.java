/*
 * Read-only JSON model of a name and title pair, built by Jackson through the nested Builder,
 * which ignores unknown keys, with null fields omitted on writing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = TeamActivityDuration.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamActivityDuration {
    private final String mName;
    private final String mTitle;

    protected TeamActivityDuration(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    /**
     * Both values are stored as given; nothing here requires either to be set.
     */
    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mName;
        private String mTitle;

        public Builder() { }

        /**
         * Copies both values so newBuilder() starts from the current state.
         */
        public Builder(TeamActivityDuration object) {
            mName = object.mName;
            mTitle = object.mTitle;
        }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        public TeamActivityDuration build() { return new TeamActivityDuration(this); }
    }
}
