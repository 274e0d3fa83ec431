/*
 * Fetches the membership state as a MembershipAnswer, through an argumentless overload and one
 * with nullable CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.MembershipAnswer

public interface CommunityMembershipModule : BaseModule {
    public fun membership(): BaseRequest<MembershipAnswer>
    public fun membership(cachingOptions: CachingOptions?): BaseRequest<MembershipAnswer>
}
