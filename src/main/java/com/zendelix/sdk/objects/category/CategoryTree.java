/*
 * Extends a category with child trees and routing settings, read from JSON through its own
 * builder. The builder extends the generic category builder bound to itself, so inherited setters
 * chain to it. The constructor hands the shared fields to Category. Child lists reach the tree
 * either from JSON through the private setter or from code through categories(), which turns plain
 * categories into childless trees.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * A category with its sub categories and the routing settings that belong to it.
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree
    extends Category
{
    /**
     * May be null; the getter returns it as it is, unlike the overlay getter.
     */
    private final List<CategoryTree> mCategories;
    private final Routing mRouting;

    private CategoryTree(Builder builder)
    {
        super(builder.mId, builder.mTitle, builder.mOoiType, builder.mIcon, builder.mMapOverlays);
        mCategories = builder.mCategories;
        mRouting = builder.mRouting;
    }

    @JsonProperty("categories")
    public List<CategoryTree> getCategories()
    {
        return mCategories;
    }

    @JsonProperty("routing")
    public Routing getRouting()
    {
        return mRouting;
    }

    public Builder newBuilder()
    {
        // getMapOverlays() turns a null overlay list into an empty one. The child list is passed
        // as the same list instance.
        return new Builder().id(getId()).title(getTitle()).ooiType(getOoiType()).icon(getIcon())
            .mapOverlays(getMapOverlays()).jsonCategories(mCategories).routing(mRouting);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
        extends Category.Builder<Builder>
    {
        private List<CategoryTree> mCategories;
        private Routing mRouting;

        /** Sets the sub categories; plain categories become trees without children. */
        public Builder categories(List<? extends Category> categories)
        {
            // Null clears the children rather than setting an empty list.
            if (categories == null)
            {
                return jsonCategories(null);
            }
            List<CategoryTree> trees = new ArrayList<>();
            for (Category category : categories)
            {
                // Existing trees are kept as the same objects. Other categories are rebuilt from
                // their five category fields, with no children or routing.
                trees.add(category instanceof CategoryTree ? (CategoryTree) category
                    : new Builder().id(category.getId()).title(category.getTitle()).ooiType(category.getOoiType())
                        .icon(category.getIcon()).mapOverlays(category.getMapOverlays()).build());
            }
            return jsonCategories(trees);
        }

        /**
         * Private for callers. Jackson finds it through the annotation and stores the tree list
         * without conversion.
         */
        @JsonProperty("categories")
        private Builder jsonCategories(List<CategoryTree> categories)
        {
            mCategories = categories;
            return this;
        }

        @JsonProperty("routing")
        public Builder routing(Routing routing)
        {
            mRouting = routing;
            return this;
        }

        @Override
        public CategoryTree build()
        {
            return new CategoryTree(this);
        }
    }
}
