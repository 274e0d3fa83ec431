/*
 * Holds a menu entry that opens a category, as read from JSON. Its nested Reference gives the
 * category's id and content type. apply() passes the entry to the CategoryMenu overload of a
 * MenuAction.
 */
package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A menu entry that opens a category tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryMenu
    extends Menu
{
    @JsonProperty("reference")
    private Reference mReference;

    @JsonProperty("reference")
    public Reference getReference()
    {
        // Null when the JSON entry has no "reference".
        return mReference;
    }

    @Override
    public void apply(MenuAction action)
    {
        // The static type of this picks handle(CategoryMenu).
        action.handle(this);
    }

    /**
     * The category an entry opens: its id and content type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reference
    {
        /**
         * Unknown properties inside "reference" are skipped, as for the entry itself.
         */
        @JsonProperty("id")
        private String mId;
        @JsonProperty("type")
        private OoiType mType;

        @JsonProperty("id")
        public String getId()
        {
            return mId;
        }

        @JsonProperty("type")
        public OoiType getType()
        {
            return mType;
        }
    }
}
