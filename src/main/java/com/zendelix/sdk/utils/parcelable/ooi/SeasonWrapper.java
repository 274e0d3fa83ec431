/*
 * Puts a Season into a Parcel or Bundle through a wrapper, and the superclass writes and reads the
 * value.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link Season} through a Parcel.
 */
public class SeasonWrapper
    extends JsonParcelableWrapper<Season>
{
    /**
     * Android reads parcels back through this static CREATOR, which calls the private constructor.
     */
    public static final Parcelable.Creator<SeasonWrapper> CREATOR = new Parcelable.Creator<SeasonWrapper>()
    {
        @Override
        public SeasonWrapper createFromParcel(Parcel in)
        {
            return new SeasonWrapper(in);
        }

        @Override
        public SeasonWrapper[] newArray(int size)
        {
            return new SeasonWrapper[size];
        }
    };

    public SeasonWrapper(Season value)
    {
        super(value);
    }

    private SeasonWrapper(Parcel in)
    {
        super(in);
    }
}
