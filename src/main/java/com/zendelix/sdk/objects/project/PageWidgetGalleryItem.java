/*
 * Holds a gallery widget: the ids of the objects shown and the gallery layout. Jackson picks this
 * class for type "gallery". A missing id list reads as empty through getDataIds(), while a missing
 * appearance stays null.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

import java.util.Collections;
import java.util.List;

/**
 * A widget showing content objects as a gallery.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetGalleryItem
    extends PageWidgetItem
{
    @JsonProperty("dataIds")
    private List<IdObject> mDataIds;
    @JsonProperty("appearance")
    private Appearance mAppearance;

    @JsonProperty("appearance")
    public Appearance getAppearance()
    {
        return mAppearance;
    }

    /**
     * Calls the handle(PageWidgetGalleryItem) overload of the visitor.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }

    /** The ids of the shown objects; empty when there are none. */
    @JsonProperty("dataIds")
    public List<IdObject> getDataIds()
    {
        return mDataIds != null ? mDataIds : Collections.<IdObject>emptyList();
    }

    /**
     * The ways the gallery is drawn.
     */
    public enum Appearance
    {
        @JsonProperty("default")
        DEFAULT,
        @JsonProperty("gallerySliderMedium")
        GALLERY_SLIDER_MEDIUM,
        @JsonProperty("gallerySquareGrid")
        GALLERY_SQUARE_GRID,
        @JsonProperty("gallerySingleSlider")
        GALLERY_SINGLE_SLIDER,
        @JsonProperty("galleryTeaserLarge")
        GALLERY_TEASER_LARGE
    }
}
