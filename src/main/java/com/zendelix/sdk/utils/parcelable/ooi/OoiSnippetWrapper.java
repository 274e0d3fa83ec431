/*
 * Wraps an OoiSnippet for a Parcel or Bundle, leaving the value's reading and writing to the
 * superclass.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link OoiSnippet} through a Parcel.
 */
public class OoiSnippetWrapper
    extends JsonParcelableWrapper<OoiSnippet>
{
    /**
     * Found by Android through its name; without it the wrapper could not be read back from a
     * parcel.
     */
    public static final Parcelable.Creator<OoiSnippetWrapper> CREATOR = new Parcelable.Creator<OoiSnippetWrapper>()
    {
        @Override
        public OoiSnippetWrapper createFromParcel(Parcel in)
        {
            return new OoiSnippetWrapper(in);
        }

        @Override
        public OoiSnippetWrapper[] newArray(int size)
        {
            return new OoiSnippetWrapper[size];
        }
    };

    public OoiSnippetWrapper(OoiSnippet value)
    {
        super(value);
    }

    /**
     * Kept private so that only CREATOR builds a wrapper from a parcel.
     */
    private OoiSnippetWrapper(Parcel in)
    {
        super(in);
    }
}
