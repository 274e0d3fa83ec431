/*
 * Holds an immutable category with id, title, content type, icon and optional map overlays, read
 * from JSON through the nested builder. The builder is generic over its own type, so
 * CategoryTree.Builder inherits the setters and they still return the subclass builder. Its fields
 * are package-private so that the subclass constructor can read them. A null overlay list is
 * stored as given and shown as an empty list by its getter.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.MapOverlayType;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Collections;
import java.util.List;

/**
 * A content category: id, title, the content type it belongs to and its icon.
 */
@JsonDeserialize(builder = Category.Builder.class)
public class Category
{
    private final String mId;
    private final String mTitle;
    private final OoiType mOoiType;
    private final Icon mIcon;
    /**
     * May be null; the getter hides that.
     */
    private final List<MapOverlayType> mMapOverlays;

    protected Category(String id, String title, OoiType ooiType, Icon icon)
    {
        this(id, title, ooiType, icon, null);
    }

    protected Category(String id, String title, OoiType ooiType, Icon icon, List<MapOverlayType> mapOverlays)
    {
        mId = id;
        mTitle = title;
        mOoiType = ooiType;
        mIcon = icon;
        mMapOverlays = mapOverlays;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("type")
    public OoiType getOoiType()
    {
        return mOoiType;
    }

    @JsonProperty("icon")
    public Icon getIcon()
    {
        return mIcon;
    }

    /** The map overlays (e.g. cycling, mtb) that suit this category; empty if none. */
    @JsonProperty("mapOverlays")
    public List<MapOverlayType> getMapOverlays()
    {
        return mMapOverlays != null ? mMapOverlays : Collections.<MapOverlayType>emptyList();
    }

    /** A builder that starts with all values of this category. */
    public Builder<?> newBuilder()
    {
        // Passes the raw overlay field, so a null list stays null in the copy.
        return new Builder().id(mId).title(mTitle).ooiType(mOoiType).icon(mIcon).mapOverlays(mMapOverlays);
    }

    public static Builder<?> builder()
    {
        // The raw builder is returned as Builder<?>; its setters return the same instance.
        return new Builder();
    }

    /**
     * Builds a category; {@link CategoryTree.Builder} extends it, so the setters return the
     * builder they are called on.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder<B extends Builder<B>>
    {
        /**
         * Package-private so the CategoryTree constructor can read them.
         */
        String mId;
        String mTitle;
        OoiType mOoiType;
        Icon mIcon;
        List<MapOverlayType> mMapOverlays;

        @SuppressWarnings("unchecked")
        private B self()
        {
            // Unchecked cast. When a subclass binds B to itself, each setter returns this typed as
            // that subclass builder.
            return (B) this;
        }

        @JsonProperty("id")
        public B id(String id)
        {
            mId = id;
            return self();
        }

        @JsonProperty("title")
        public B title(String title)
        {
            mTitle = title;
            return self();
        }

        @JsonProperty("type")
        public B ooiType(OoiType ooiType)
        {
            mOoiType = ooiType;
            return self();
        }

        @JsonProperty("icon")
        public B icon(Icon icon)
        {
            mIcon = icon;
            return self();
        }

        @JsonProperty("mapOverlays")
        public B mapOverlays(List<MapOverlayType> mapOverlays)
        {
            mMapOverlays = mapOverlays;
            return self();
        }

        /**
         * Returns a plain Category; CategoryTree.Builder overrides this to build a tree.
         */
        public Category build()
        {
            return new Category(mId, mTitle, mOoiType, mIcon, mMapOverlays);
        }
    }
}
