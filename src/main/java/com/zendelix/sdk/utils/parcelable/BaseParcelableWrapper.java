package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a value that is not Parcelable itself through a Parcel. Subclasses say how the value is
 * written ({@link #write}) and read back ({@link #read}).
 */
public abstract class BaseParcelableWrapper<T>
    implements Parcelable
{
    private final T mValue;

    protected BaseParcelableWrapper(T value)
    {
        mValue = value;
    }

    protected BaseParcelableWrapper(Parcel in)
    {
        String type = in.readString();
        String text = in.readString();
        mValue = type != null ? read(type, text) : null;
    }

    public T value()
    {
        return mValue;
    }

    /** The value as text. */
    protected abstract String write(T value);

    /** The value of the given class back from its text. */
    protected abstract T read(String type, String text);

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mValue != null ? mValue.getClass().getName() : null);
        dest.writeString(mValue != null ? write(mValue) : null);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
