/*
 * Fills the base class's text hooks with JSON from the shared mapper. The class name written to
 * the Parcel before the text chooses the class the JSON is read into, so a subclass of T comes
 * back as that subclass.
 */
package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;

/**
 * Carries a model object through a Parcel as its JSON, read back into the same class with the
 * shared object mapper.
 */
public abstract class JsonParcelableWrapper<T>
    extends BaseParcelableWrapper<T>
{
    protected JsonParcelableWrapper(T value)
    {
        super(value);
    }

    protected JsonParcelableWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected String write(T value)
    {
        try
        {
            return ObjectMappers.getSharedMapper().writeValueAsString(value);
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T read(String type, String text)
    {
        try
        {
            // The class is looked up by its Parcel name through this wrapper's class loader and is
            // initialised as it loads.
            Class<?> valueClass = Class.forName(type, true, getClass().getClassLoader());
            return (T) ObjectMappers.getSharedMapper().readValue(text, valueClass);
        }
        catch (ClassNotFoundException | JsonProcessingException e)
        {
            // Both failures, like write failures, stop unparcelling with an unchecked exception
            // instead of yielding null.
            throw new IllegalStateException(e);
        }
    }
}
