/*
 * Holds a menu entry whose target is the "menuUrl" string. apply() passes the entry to the
 * LinkMenu overload of a MenuAction.
 */
package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A menu entry that opens a web page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkMenu
    extends Menu
{
    @JsonProperty("menuUrl")
    private String mMenuUrl;

    @JsonProperty("menuUrl")
    public String getMenuUrl()
    {
        return mMenuUrl;
    }

    @Override
    public void apply(MenuAction action)
    {
        // The static type of this picks handle(LinkMenu).
        action.handle(this);
    }
}
