/*
 * Forms the base of all page widgets, holding the type, title, HTML text and collapsible flag they
 * share. Jackson reads "type" to choose the subclass from the @JsonSubTypes list, then fills both
 * the base fields and the subclass fields. Callers process a widget through apply() with a
 * PageWidgetItemAction, which reaches the handle overload for the concrete class. A new kind of
 * widget needs a @JsonSubTypes entry, a Type constant with the same name, a handle overload and an
 * apply() override.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One widget of a project page. The JSON "type" picks the kind of widget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
              visible = true, defaultImpl = PageWidgetTextItem.class)
@JsonSubTypes({
    // With defaultImpl, a widget whose "type" is missing or not listed is read as a text widget
    // rather than failing. EXISTING_PROPERTY with visible set lets the same "type" value also fill
    // mType.
    @JsonSubTypes.Type(value = PageWidgetTextItem.class, name = "text"),
    @JsonSubTypes.Type(value = PageWidgetImageItem.class, name = "image"),
    @JsonSubTypes.Type(value = PageWidgetDatalistItem.class, name = "datalist"),
    @JsonSubTypes.Type(value = PageWidgetTeaserItem.class, name = "teaser"),
    @JsonSubTypes.Type(value = PageWidgetMapItem.class, name = "map"),
    @JsonSubTypes.Type(value = PageWidgetDividerItem.class, name = "divider"),
    @JsonSubTypes.Type(value = PageWidgetButtonItem.class, name = "button"),
    @JsonSubTypes.Type(value = PageWidgetGalleryItem.class, name = "gallery")
})
public abstract class PageWidgetItem
{
    // Filled from the same "type" key that chose the subclass. For a widget that fell back to the
    // text class, this can be null or differ from TEXT.
    @JsonProperty("type")
    private Type mType;
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("htmlText")
    private String mHtmlText;
    // A primitive, so a widget without "isCollapsible" reads as false.
    @JsonProperty("isCollapsible")
    private boolean mIsCollapsible;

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

    @JsonProperty("htmlText")
    public String getHtmlText()
    {
        return mHtmlText;
    }

    @JsonProperty("isCollapsible")
    public boolean isCollapsible()
    {
        return mIsCollapsible;
    }

    /** Calls the handle() overload of the action that matches this item. */
    public abstract void apply(PageWidgetItemAction action);

    /**
     * The kinds of widgets.
     */
    public enum Type
    {
        /**
         * These JSON strings match the subtype names above; a mismatch would let a widget choose
         * its subclass while its Type constant fails to read.
         */
        @JsonProperty("text")
        TEXT,
        @JsonProperty("image")
        IMAGE,
        @JsonProperty("datalist")
        DATALIST,
        @JsonProperty("teaser")
        TEASER,
        @JsonProperty("map")
        MAP,
        @JsonProperty("divider")
        DIVIDER,
        @JsonProperty("button")
        BUTTON,
        @JsonProperty("gallery")
        GALLERY
    }
}
