/*
 * Holds a list widget: the ids of the content objects it lists and how the list is drawn. Jackson
 * picks this class for type "datalist". getDataIds() turns a missing id list into an empty one,
 * while getAppearance() returns null when the key is absent.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

import java.util.Collections;
import java.util.List;

/**
 * A widget listing content objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetDatalistItem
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
     * Calls the handle(PageWidgetDatalistItem) overload of the visitor.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }

    /** The ids of the listed objects; empty when there are none. */
    @JsonProperty("dataIds")
    public List<IdObject> getDataIds()
    {
        return mDataIds != null ? mDataIds : Collections.<IdObject>emptyList();
    }

    /**
     * The ways the list is drawn.
     */
    public enum Appearance
    {
        @JsonProperty("listSnippet")
        LIST_SNIPPET,
        @JsonProperty("tileSlider")
        TILE_SLIDER,
        @JsonProperty("tileSnippet")
        TILE_SNIPPET,
        @JsonProperty("imageSnippet")
        IMAGE_SNIPPET,
        @JsonProperty("singleSlider")
        SINGLE_SLIDER,
        @JsonProperty("flatSnippet")
        FLAT_SNIPPET,
        @JsonProperty("snippetSliderLarge")
        SNIPPET_SLIDER_LARGE
    }
}
