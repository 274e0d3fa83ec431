/*
 * Exposes the CMS module, whose only sub-module is the community addon, and gives it caching
 * options built with no settings.
 */
package com.zendelix.sdk.api.cms

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.community.CmsCommunityAddonApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.cms.CmsModule
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule

internal class CmsApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CmsModule {

    /**
     * A mock registered in the configuration wins; otherwise each call builds a new
     * CmsCommunityAddonApi.
     */
    override fun communityAddon(): CmsCommunityAddonModule {
        return configuration.getModuleMock(CmsCommunityAddonModule::class.java)
            ?: CmsCommunityAddonApi(oa, configuration)
    }

    override fun getDefaultCachingOptions(): CachingOptions = CachingOptions.builder()
        .build()
}
