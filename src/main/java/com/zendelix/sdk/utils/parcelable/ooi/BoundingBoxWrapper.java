/*
 * Lets a BoundingBox travel in a Parcel or Bundle; the superclass stores and restores the value,
 * and this class adds only what Android needs to recreate it.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link BoundingBox} through a Parcel.
 */
public class BoundingBoxWrapper
    extends JsonParcelableWrapper<BoundingBox>
{
    /**
     * Android finds this static field by name to rebuild the wrapper from a parcel.
     */
    public static final Parcelable.Creator<BoundingBoxWrapper> CREATOR = new Parcelable.Creator<BoundingBoxWrapper>()
    {
        @Override
        public BoundingBoxWrapper createFromParcel(Parcel in)
        {
            return new BoundingBoxWrapper(in);
        }

        @Override
        public BoundingBoxWrapper[] newArray(int size)
        {
            return new BoundingBoxWrapper[size];
        }
    };

    public BoundingBoxWrapper(BoundingBox value)
    {
        super(value);
    }

    private BoundingBoxWrapper(Parcel in)
    {
        super(in);
    }
}
