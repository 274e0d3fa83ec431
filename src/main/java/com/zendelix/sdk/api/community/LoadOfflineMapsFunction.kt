/*
 * Produces, for a session, one request that loads offline maps for a fixed id list: the ids are
 * split by the snippet block size from Constants, each id list becomes its own load request
 * carrying the session token, and createBaseRequest joins them with a LoadOfflineMapsResult and
 * the default caching options.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.utils.CollectionUtils

internal class LoadOfflineMapsFunction(
    private val ids: List<String>,
    private val api: CommunitySynchronizationApi
) : (Session) -> BaseRequest<List<OfflineMap>> {

    override fun invoke(session: Session): BaseRequest<List<OfflineMap>> {
        return api.createBaseRequest(
            CollectionUtils.splitBy(ids, Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .map { idList -> api.createLoadOfflineMapsRequest(idList, session.token) },
            LoadOfflineMapsResult(),
            api.defaultCachingOptions
        )
    }
}
