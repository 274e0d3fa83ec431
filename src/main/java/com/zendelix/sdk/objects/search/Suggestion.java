package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * One entry of a search suggestion list. The JSON "type" picks the kind: a free text search,
 * a location, a coordinate, the "enter coordinates" entry, or a content object (everything else).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
              visible = true, defaultImpl = OoiSuggestion.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = SearchSuggestion.class, name = "search"),
    @JsonSubTypes.Type(value = LocationSuggestion.class, name = "location"),
    @JsonSubTypes.Type(value = CoordinateSuggestion.class, name = "coordinate"),
    @JsonSubTypes.Type(value = EnterCoordinatesSuggestion.class, name = "enterCoordinates")
})
public abstract class Suggestion
{
    private final Type mType;
    private final String mTitle;
    private final String mSubtitle;

    protected Suggestion(Builder<?, ?> builder)
    {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
    }

    @JsonProperty("type")
    public Type getType()
    {
        return mType;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("subtitle")
    public String getSubtitle()
    {
        return mSubtitle;
    }

    /** A suggestion can be shown and stored once it has a type and a title. */
    @JsonIgnore
    public boolean isValid()
    {
        return mType != null && mTitle != null;
    }

    /** Calls the handle() overload of the action that matches this suggestion. */
    public abstract void apply(ISuggestionAction action);

    /**
     * The kinds of suggestions.
     */
    public enum Type
    {
        SEARCH("search"),
        LOCATION("location"),
        COORDINATE("coordinate"),
        ENTER_COORDINATES("enterCoordinates"),
        TOUR("tour"),
        POI("poi"),
        HUT("hut"),
        LODGING("lodging"),
        SKIRESORT("skiresort"),
        REGION("region");

        public final String mRawValue;

        Type(String rawValue)
        {
            mRawValue = rawValue;
        }

        @JsonValue
        public String getRawValue()
        {
            return mRawValue;
        }

        /** The type for a raw value, or null for an unknown one. */
        @JsonCreator
        public static Type from(String rawValue)
        {
            for (Type type : values())
            {
                if (type.mRawValue.equals(rawValue))
                {
                    return type;
                }
            }
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder<T extends Suggestion, B extends Builder<T, B>>
    {
        private Type mType;
        private String mTitle;
        private String mSubtitle;

        protected Builder(Type type)
        {
            mType = type;
        }

        @SuppressWarnings("unchecked")
        protected B self()
        {
            return (B) this;
        }

        @JsonProperty("type")
        public B type(Type type)
        {
            mType = type;
            return self();
        }

        @JsonProperty("title")
        public B title(String title)
        {
            mTitle = title;
            return self();
        }

        @JsonProperty("subtitle")
        public B subtitle(String subtitle)
        {
            mSubtitle = subtitle;
            return self();
        }

        public abstract T build();
    }
}
