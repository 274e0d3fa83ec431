/*
 * Resolves nearby lookups whose query id is a local id. The id is mapped to its single backend id,
 * and the default data source then searches with a query rebuilt around it. In every other case
 * the returned request carries a NoResultException: no context, a non-local id, no default source,
 * or a mapping that is null or does not yield exactly one id.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.utils.CollectionUtils

class LocalNearbyDataSource : NearbyModule.DataSource {

    var oa: OAX? = null

    override fun findIds(
        defaultDataSource: NearbyModule.DataSource?,
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val context = oa?.context
        // Unlike the campaign source, query.id goes to isLocalId without a separate null check.
        if (context != null && SyncUtils.isLocalId(query.id)) {
            if (defaultDataSource != null) {
                val realIds = RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.id))
                if (realIds?.size == 1) {
                    return defaultDataSource.findIds(
                        null,
                        query.newBuilder().id(realIds[0]).build(),
                        cachingOptions
                    )
                }
            }
        }

        return RequestFactory.createResultRequest(
            NoResultException("LocalNearbyDataSource has no result for this request")
        )
    }
}
