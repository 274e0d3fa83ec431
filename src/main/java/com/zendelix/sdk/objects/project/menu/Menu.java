package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An entry of the project's app menu. The JSON "type" picks the kind: a group of entries, a
 * content object, a category, a link or an app feature.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
              visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = GroupMenu.class, name = "group"),
    @JsonSubTypes.Type(value = ContentMenu.class, name = "content"),
    @JsonSubTypes.Type(value = CategoryMenu.class, name = "category"),
    @JsonSubTypes.Type(value = LinkMenu.class, name = "link"),
    @JsonSubTypes.Type(value = AppMenu.class, name = "app")
})
public abstract class Menu
{
    @JsonProperty("type")
    private MenuType mMenuType;
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("icon")
    private Icon mIcon;

    @JsonProperty("type")
    public MenuType getMenuType()
    {
        return mMenuType;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("icon")
    public Icon getIcon()
    {
        return mIcon;
    }

    /** Calls the handle() overload of the action that matches this menu. */
    public abstract void apply(MenuAction action);

    /**
     * The kinds of menu entries.
     */
    public enum MenuType
    {
        @JsonProperty("group")
        GROUP,
        @JsonProperty("content")
        CONTENT,
        @JsonProperty("category")
        CATEGORY,
        @JsonProperty("link")
        LINK,
        @JsonProperty("app")
        APP
    }

    /**
     * The icon font class of an entry's icon.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Icon
    {
        @JsonProperty("iconClass")
        private String mIconClass;

        @JsonProperty("iconClass")
        public String getIconClass()
        {
            return mIconClass;
        }
    }
}
