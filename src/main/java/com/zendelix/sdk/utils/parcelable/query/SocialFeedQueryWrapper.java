/*
 * Wraps a SocialFeedQuery so it can be parcelled: it is written as its query string, and the
 * superclass rebuilds it by reflection through the query class's static builder().
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.SocialFeedQuery;
import com.zendelix.sdk.utils.parcelable.QueryParcelableWrapper;

/**
 * Carries a {@link SocialFeedQuery} through a Parcel.
 */
public class SocialFeedQueryWrapper
    extends QueryParcelableWrapper<SocialFeedQuery>
{
    /**
     * Android finds this static field by name, and newArray gives a typed array for parcelled
     * arrays.
     */
    public static final Parcelable.Creator<SocialFeedQueryWrapper> CREATOR = new Parcelable.Creator<SocialFeedQueryWrapper>()
    {
        @Override
        public SocialFeedQueryWrapper createFromParcel(Parcel in)
        {
            return new SocialFeedQueryWrapper(in);
        }

        @Override
        public SocialFeedQueryWrapper[] newArray(int size)
        {
            return new SocialFeedQueryWrapper[size];
        }
    };

    public SocialFeedQueryWrapper(SocialFeedQuery value)
    {
        super(value);
    }

    /**
     * Private, so that only CREATOR reads parcels.
     */
    private SocialFeedQueryWrapper(Parcel in)
    {
        super(in);
    }
}
