/*
 * Makes an OccupancyAlternative parcelable by wrapping it; the superclass writes the value into
 * the parcel and reads it back.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.occupancy.OccupancyAlternative;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link OccupancyAlternative} through a Parcel.
 */
public class OccupancyAlternativeWrapper
    extends JsonParcelableWrapper<OccupancyAlternative>
{
    /**
     * Android requires this public static CREATOR to recreate the wrapper, and uses newArray for
     * arrays of it.
     */
    public static final Parcelable.Creator<OccupancyAlternativeWrapper> CREATOR = new Parcelable.Creator<OccupancyAlternativeWrapper>()
    {
        @Override
        public OccupancyAlternativeWrapper createFromParcel(Parcel in)
        {
            return new OccupancyAlternativeWrapper(in);
        }

        @Override
        public OccupancyAlternativeWrapper[] newArray(int size)
        {
            return new OccupancyAlternativeWrapper[size];
        }
    };

    public OccupancyAlternativeWrapper(OccupancyAlternative value)
    {
        super(value);
    }

    /**
     * Only CREATOR calls this; the superclass reads the value.
     */
    private OccupancyAlternativeWrapper(Parcel in)
    {
        super(in);
    }
}
