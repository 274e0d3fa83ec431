/*
 * Adds an icon to a page widget. Jackson picks this class for type "divider", and the title comes
 * from PageWidgetItem.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * A divider with a title and an icon.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetDividerItem
    extends PageWidgetItem
{
    @JsonProperty("icon")
    private IconFontIcon mIcon;

    @JsonProperty("icon")
    public IconFontIcon getIcon()
    {
        return mIcon;
    }

    /**
     * Calls the handle(PageWidgetDividerItem) overload of the visitor.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }
}
