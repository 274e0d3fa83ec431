package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A widget with a title and a text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetTextItem
    extends PageWidgetItem
{

    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }
}
