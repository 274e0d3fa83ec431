package com.zendelix.sdk.objects.community.authentication;

/**
 * The single-sign-on providers a community account can log in with; the raw value is the
 * provider's path segment.
 */
public enum SingleSignOnProvider
{
    GOOGLE("google"),
    FACEBOOK("facebook"),
    APPLE("apple");

    public final String mRawValue;

    SingleSignOnProvider(String rawValue)
    {
        mRawValue = rawValue;
    }

    /** The provider for a raw value (any case), or null when none matches. */
    public static SingleSignOnProvider from(String rawValue)
    {
        for (SingleSignOnProvider provider : values())
        {
            if (provider.mRawValue.equalsIgnoreCase(rawValue))
            {
                return provider;
            }
        }
        return null;
    }
}
