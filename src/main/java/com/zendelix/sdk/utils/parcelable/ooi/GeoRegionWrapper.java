/*
 * Wraps a GeoRegion so it can be put into a Parcel or Bundle, with the value written and read by
 * the superclass.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link GeoRegion} through a Parcel.
 */
public class GeoRegionWrapper
    extends JsonParcelableWrapper<GeoRegion>
{
    /**
     * Android rebuilds the wrapper through this static field, and newArray serves typed arrays.
     */
    public static final Parcelable.Creator<GeoRegionWrapper> CREATOR = new Parcelable.Creator<GeoRegionWrapper>()
    {
        @Override
        public GeoRegionWrapper createFromParcel(Parcel in)
        {
            return new GeoRegionWrapper(in);
        }

        @Override
        public GeoRegionWrapper[] newArray(int size)
        {
            return new GeoRegionWrapper[size];
        }
    };

    public GeoRegionWrapper(GeoRegion value)
    {
        super(value);
    }

    /**
     * Private, so parcels are read only through CREATOR.
     */
    private GeoRegionWrapper(Parcel in)
    {
        super(in);
    }
}
