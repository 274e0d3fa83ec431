/*
 * Describes which filter settings apply to a kind of search. Jackson creates it through the
 * Builder, whose annotated type and filterSettings setters take the JSON fields. build() then
 * hands the builder to the private constructor.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

/**
 * The filter settings the search applies for one kind of search.
 */
@JsonDeserialize(builder = SearchSetting.Builder.class)
public class SearchSetting
{
    private final Type mType;
    private final List<FilterSetting> mFilterSettings;

    private SearchSetting(Builder builder)
    {
        mType = builder.mType;
        // The list is kept as given, not copied. It is null when the JSON or the builder supplied
        // none.
        mFilterSettings = builder.mFilterSettings;
    }

    @JsonProperty("type")
    public Type getType()
    {
        return mType;
    }

    @JsonProperty("filterSettings")
    public List<FilterSetting> getFilterSettings()
    {
        return mFilterSettings;
    }

    /**
     * The kinds of search a setting applies to.
     */
    public enum Type
    {
        /**
         * This is the only constant, so it is the only type a setting can have.
         */
        ALL
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown JSON fields are skipped instead of failing deserialization, so the server can add
     * fields without breaking reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private Type mType;
        private List<FilterSetting> mFilterSettings;

        @JsonProperty("type")
        public Builder type(Type type)
        {
            mType = type;
            return this;
        }

        @JsonProperty("filterSettings")
        public Builder filterSettings(List<FilterSetting> filterSettings)
        {
            mFilterSettings = filterSettings;
            return this;
        }

        public SearchSetting build()
        {
            return new SearchSetting(this);
        }
    }
}
