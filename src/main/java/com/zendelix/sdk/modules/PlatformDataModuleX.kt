package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions

/** The platform data module with the app's extensions. */
public interface PlatformDataModuleX : PlatformDataModule {
    public fun mapRoyaltiesHit(offlineMapIds: Set<String>): BaseRequest<Unit>

    public fun mapRoyaltiesHit(offlineMapIds: Set<String>, cachingOptions: CachingOptions?): BaseRequest<Unit>
}
