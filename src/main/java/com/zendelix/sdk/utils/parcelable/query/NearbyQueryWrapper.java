/*
 * Carries a NearbyQuery through a Parcel as its query string; the superclass turns the text back
 * into a query with the class's builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.utils.parcelable.QueryParcelableWrapper;

/**
 * Carries a {@link NearbyQuery} through a Parcel.
 */
public class NearbyQueryWrapper
    extends QueryParcelableWrapper<NearbyQuery>
{
    /**
     * The creator Android needs for parcelables; it sends parcels to the private constructor.
     */
    public static final Parcelable.Creator<NearbyQueryWrapper> CREATOR = new Parcelable.Creator<NearbyQueryWrapper>()
    {
        @Override
        public NearbyQueryWrapper createFromParcel(Parcel in)
        {
            return new NearbyQueryWrapper(in);
        }

        @Override
        public NearbyQueryWrapper[] newArray(int size)
        {
            return new NearbyQueryWrapper[size];
        }
    };

    public NearbyQueryWrapper(NearbyQuery value)
    {
        super(value);
    }

    private NearbyQueryWrapper(Parcel in)
    {
        super(in);
    }
}
