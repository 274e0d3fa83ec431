/*
 * Holds one project page as read from JSON: its type, title, texts, images, featured objects and
 * sections of widgets. The list getters never return null. When a list is absent from the JSON
 * they give an empty immutable list, so callers can loop without a null check. Each Section holds
 * one list of widget items, and Type gives the raw string that stands for each page.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.Collections;
import java.util.List;

/**
 * A page of the project (discover page, challenges page): texts, images, featured objects and sections of widgets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectPage
{
    /**
     * Stays null when the JSON has no "type".
     */
    @JsonProperty("type")
    private Type mType;
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("texts")
    private Texts mTexts;
    @JsonProperty("logo")
    private Image mLogo;
    @JsonProperty("primaryImage")
    private Image mPrimaryImage;
    @JsonProperty("images")
    private List<Image> mImages;
    @JsonProperty("featured")
    private List<IdObject> mFeatured;
    @JsonProperty("basic")
    private List<Section> mBasic;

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

    @JsonProperty("texts")
    public Texts getTexts()
    {
        return mTexts;
    }

    @JsonProperty("logo")
    public Image getLogo()
    {
        return mLogo;
    }

    @JsonProperty("primaryImage")
    public Image getPrimaryImage()
    {
        return mPrimaryImage;
    }

    @JsonProperty("images")
    public List<Image> getImages()
    {
        // Returns the parsed list itself when there is one, so changes to it show in this page;
        // the empty fallback throws on any change.
        return mImages != null ? mImages : Collections.<Image>emptyList();
    }

    @JsonProperty("featured")
    public List<IdObject> getFeatured()
    {
        return mFeatured != null ? mFeatured : Collections.<IdObject>emptyList();
    }

    @JsonProperty("basic")
    public List<Section> getBasic()
    {
        return mBasic != null ? mBasic : Collections.<Section>emptyList();
    }

    /**
     * A section of a page: a list of widgets.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Section
    {
        @JsonProperty("items")
        private List<PageWidgetItem> mItems;

        @JsonProperty("items")
        public List<PageWidgetItem> getItems()
        {
            // Same rule as the page's lists: a section without "items" gives an empty list, never
            // null.
            return mItems != null ? mItems : Collections.<PageWidgetItem>emptyList();
        }
    }

    /**
     * The pages a project has; the raw value is the page request's "type".
     */
    public enum Type
    {
        DISCOVER_PAGE("discover"),
        CHALLENGES_PAGE("challenges");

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
    }
}
