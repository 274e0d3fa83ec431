/*
 * Declares loading the profile banners for an app version, which may be null, as a list, with or
 * without caching options.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

public interface CommunityIncentivesModule : BaseModule {
    public fun profileBanners(appVersion: String?): BaseRequest<List<ProfileBanner>>
    public fun profileBanners(appVersion: String?, cachingOptions: CachingOptions?): BaseRequest<List<ProfileBanner>>
}
