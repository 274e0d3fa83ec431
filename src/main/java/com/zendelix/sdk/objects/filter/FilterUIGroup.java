/*
 * Holds the name, title and selection kind of a filter's UI group, and is never changed after it
 * is built. When reading JSON, Jackson fills a Builder through the "name", "title" and "type" keys
 * and then calls build(), which copies those values into the final fields. The same keys are used
 * when the group is written out.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The group a filter is shown in and whether one or several of its values can be picked.
 */
@JsonDeserialize(builder = FilterUIGroup.Builder.class)
public class FilterUIGroup
{
    private final String mName;
    private final String mTitle;
    private final Type mType;

    /**
     * Copies the builder's values as they stand and checks none of them, so any field is null when
     * its key was absent or was never set.
     */
    private FilterUIGroup(Builder builder)
    {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mType = builder.mType;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("type")
    public Type getType()
    {
        return mType;
    }

    /**
     * How many values of a group can be picked.
     */
    public enum Type
    {
        /**
         * The JSON text "singleSelect" maps to this constant both when reading and when writing;
         * "multiSelect" does the same for the next constant.
         */
        @JsonProperty("singleSelect")
        SINGLE_SELECT,
        @JsonProperty("multiSelect")
        MULTI_SELECT
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Jackson reads JSON through this builder, and ignoreUnknown lets a response carry extra keys,
     * such as new server fields, without making the read fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mName;
        private String mTitle;
        private Type mType;

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type)
        {
            mType = type;
            return this;
        }

        /**
         * Each call makes a new group from the builder's current values, so one builder can
         * produce several groups.
         */
        public FilterUIGroup build()
        {
            return new FilterUIGroup(this);
        }
    }
}
