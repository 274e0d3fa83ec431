/*
 * Lets a Category travel in a Parcel or Bundle; the superclass stores and restores the value.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link Category} through a Parcel.
 */
public class CategoryWrapper
    extends JsonParcelableWrapper<Category>
{
    /**
     * Android finds this static CREATOR by name when it rebuilds the wrapper.
     */
    public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>()
    {
        @Override
        public CategoryWrapper createFromParcel(Parcel in)
        {
            return new CategoryWrapper(in);
        }

        @Override
        public CategoryWrapper[] newArray(int size)
        {
            return new CategoryWrapper[size];
        }
    };

    public CategoryWrapper(Category value)
    {
        super(value);
    }

    /**
     * Reached only through CREATOR; the superclass reads the value from the parcel.
     */
    private CategoryWrapper(Parcel in)
    {
        super(in);
    }
}
