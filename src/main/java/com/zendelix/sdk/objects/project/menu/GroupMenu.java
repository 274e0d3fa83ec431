package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;

/**
 * A named group of menu entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMenu
    extends Menu
{
    @JsonProperty("groupName")
    private Name mGroupName;
    @JsonProperty("items")
    private List<Menu> mItems;

    @JsonProperty("groupName")
    public Name getGroupName()
    {
        return mGroupName;
    }

    @JsonProperty("items")
    public List<Menu> getItems()
    {
        return mItems != null ? mItems : Collections.<Menu>emptyList();
    }

    @Override
    public void apply(MenuAction action)
    {
        action.handle(this);
    }

    /**
     * The menus the project defines; the raw value is the group's name.
     */
    public enum Name
    {
        HAMBURGER_MENU("hamburgerMenu"),
        BOTTOM_BAR("bottomBar");

        public final String mRawValue;

        Name(String rawValue)
        {
            mRawValue = rawValue;
        }

        @JsonValue
        public String getRawValue()
        {
            return mRawValue;
        }

        /** The name for a raw value, or null for an unknown one. */
        public static Name from(String rawValue)
        {
            for (Name name : values())
            {
                if (name.mRawValue.equals(rawValue))
                {
                    return name;
                }
            }
            return null;
        }
    }
}
