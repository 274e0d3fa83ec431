/*
 * Adds an image to a page widget. Jackson picks this class for type "image", and the text is the
 * htmlText inherited from PageWidgetItem.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A widget with an image and a text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetImageItem
    extends PageWidgetItem
{
    @JsonProperty("image")
    private Image mImage;

    @JsonProperty("image")
    public Image getImage()
    {
        return mImage;
    }

    /**
     * Calls the handle(PageWidgetImageItem) overload of the visitor.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }
}
