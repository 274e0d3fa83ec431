/*
 * Adds button text and a button link to the title and HTML text of a page widget. Jackson picks
 * this class when the widget's "type" is "button".
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A widget with a text and a link button.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetButtonItem
    extends PageWidgetItem
{
    @JsonProperty("buttonText")
    private String mButtonText;
    @JsonProperty("buttonUrl")
    private String mButtonUrl;

    @JsonProperty("buttonText")
    public String getButtonText()
    {
        return mButtonText;
    }

    @JsonProperty("buttonUrl")
    public String getButtonUrl()
    {
        return mButtonUrl;
    }

    /**
     * Passing this calls the handle(PageWidgetButtonItem) overload; the overload is chosen by this
     * class at compile time.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }
}
