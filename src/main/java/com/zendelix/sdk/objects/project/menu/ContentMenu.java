/*
 * Holds a menu entry that points at a single content object through an IdObject reference. apply()
 * passes the entry to the ContentMenu overload of a MenuAction.
 */
package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

/**
 * A menu entry that opens a content object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentMenu
    extends Menu
{
    @JsonProperty("reference")
    private IdObject mReference;

    @JsonProperty("reference")
    public IdObject getReference()
    {
        return mReference;
    }

    @Override
    public void apply(MenuAction action)
    {
        // The static type of this picks handle(ContentMenu).
        action.handle(this);
    }
}
