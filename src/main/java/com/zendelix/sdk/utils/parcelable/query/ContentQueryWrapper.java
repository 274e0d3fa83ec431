/*
 * Lets a ContentQuery travel in a Parcel or Bundle as its query string; the superclass's read
 * rebuilds it through the query class's static builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.utils.parcelable.QueryParcelableWrapper;

/**
 * Carries a {@link ContentQuery} through a Parcel.
 */
public class ContentQueryWrapper
    extends QueryParcelableWrapper<ContentQuery>
{
    /**
     * Android looks up this static field by name to recreate the wrapper from a parcel.
     */
    public static final Parcelable.Creator<ContentQueryWrapper> CREATOR = new Parcelable.Creator<ContentQueryWrapper>()
    {
        @Override
        public ContentQueryWrapper createFromParcel(Parcel in)
        {
            return new ContentQueryWrapper(in);
        }

        @Override
        public ContentQueryWrapper[] newArray(int size)
        {
            return new ContentQueryWrapper[size];
        }
    };

    public ContentQueryWrapper(ContentQuery value)
    {
        super(value);
    }

    private ContentQueryWrapper(Parcel in)
    {
        super(in);
    }
}
