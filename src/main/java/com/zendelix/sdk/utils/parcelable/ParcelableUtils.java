package com.zendelix.sdk.utils.parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers to put enum sets and wrapped values into parcels and bundles.
 */
public final class ParcelableUtils
{
    private ParcelableUtils()
    { }

    /** The ordinals of the constants. */
    public static <E extends Enum<E>> int[] asIntArray(Collection<E> values)
    {
        int[] ordinals = new int[values.size()];
        int i = 0;
        for (E value : values)
        {
            ordinals[i++] = value.ordinal();
        }
        return ordinals;
    }

    /** The constants of the enum with the given ordinals; unknown ordinals are skipped. */
    public static <E extends Enum<E>> Set<E> setFromIntArray(int[] ordinals, Class<E> type)
    {
        Set<E> set = EnumSet.noneOf(type);
        E[] constants = type.getEnumConstants();
        for (int ordinal : ordinals)
        {
            if (ordinal >= 0 && ordinal < constants.length)
            {
                set.add(constants[ordinal]);
            }
        }
        return set;
    }

    /** The values of the wrappers; null wrappers and values are skipped. */
    public static <T> List<T> asList(BaseParcelableWrapper<T>[] wrappers)
    {
        List<T> list = new ArrayList<>();
        if (wrappers != null)
        {
            for (BaseParcelableWrapper<T> wrapper : wrappers)
            {
                if (wrapper != null && wrapper.value() != null)
                {
                    list.add(wrapper.value());
                }
            }
        }
        return list;
    }
}
