package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.CachingOptions;

/**
 * Common part of every SDK module: the configuration it runs with and its default caching options.
 */
public interface BaseModule {

    Configuration getConfiguration();

    void setConfiguration(Configuration configuration);

    CachingOptions getDefaultCachingOptions();
}
