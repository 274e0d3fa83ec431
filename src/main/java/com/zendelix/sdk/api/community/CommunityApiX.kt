/*
 * Extends the community API with background-updating defaults (maxStale 900) and an incentives
 * module, which is built anew on every access.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CommunityIncentivesModule
import com.zendelix.sdk.modules.CommunityModuleX

internal class CommunityApiX(
    oa: OAX,
    configuration: Configuration
) : CommunityApi(oa, configuration), CommunityModuleX {

    override fun getDefaultCachingOptions() = CachingOptions.builder()
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .maxStale(900)
        .build()

    /**
     * Each read creates a new CommunityIncentivesApi; incentives() returns this property, so no
     * instance is kept.
     */
    val incentives: CommunityIncentivesModule
        get() = CommunityIncentivesApi(oa, configuration)

    override fun incentives(): CommunityIncentivesModule {
        return incentives
    }
}
