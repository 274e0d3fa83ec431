/*
 * Declares sharing calls. link returns a ShareableObject for an id. load returns the OoiDetailed
 * for an id together with a share key or token, optionally narrowed by an OoiType.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

public interface CommunityShareModule : BaseModule {
    public fun link(id: String): BaseRequest<ShareableObject>
    public fun load(id: String, shareKey: String): BaseRequest<OoiDetailed>
    public fun link(id: String, cachingOptions: CachingOptions?): BaseRequest<ShareableObject>
    /**
     * type is nullable, so this overload also works when the OoiType is unknown. The two-argument
     * load takes no type at all.
     */
    public fun load(id: String, type: OoiType?, shareKey: String): BaseRequest<OoiDetailed>
    /**
     * The caching overloads name their third string parameter shareToken, where the others name it
     * shareKey.
     */
    public fun load(id: String, type: OoiType?, shareToken: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>
    public fun load(id: String, shareToken: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>
}
