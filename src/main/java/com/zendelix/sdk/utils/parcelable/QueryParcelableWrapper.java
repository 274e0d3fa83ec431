/*
 * Sends a GetQuery through a Parcel as the text of asQueryString, and rebuilds it by reflection
 * from a class name and that text.
 */
package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.GetQuery;

/**
 * Carries a query through a Parcel as its query string; it is rebuilt through the static
 * builder() of its class.
 */
public abstract class QueryParcelableWrapper<T extends GetQuery>
    extends BaseParcelableWrapper<T>
{
    protected QueryParcelableWrapper(T value)
    {
        super(value);
    }

    protected QueryParcelableWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected String write(T value)
    {
        return value.asQueryString();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T read(String type, String text)
    {
        try
        {
            // The named class is loaded and initialized with this wrapper's class loader, and it
            // must offer a public static builder().
            Class<?> queryClass = Class.forName(type, true, getClass().getClassLoader());
            Object builder = queryClass.getMethod("builder").invoke(null);
            // Whatever fillFrom returns is used as the builder for build(), not the first builder.
            builder = builder.getClass().getMethod("fillFrom", String.class).invoke(builder, text);
            return (T) builder.getClass().getMethod("build").invoke(builder);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
