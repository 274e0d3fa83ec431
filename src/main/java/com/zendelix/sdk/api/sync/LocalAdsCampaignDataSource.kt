/*
 * Resolves campaign id lookups whose content id is a local id. The content id is mapped to its
 * backend id through RepositoryManager, and a rebuilt query carrying that backend id is passed to
 * the default data source. In every other case the returned request carries a NoResultException.
 * Those cases are: no context, a missing or non-local content id, no default source, or a mapping
 * that is null or does not hold exactly one id.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.utils.CollectionUtils

class LocalAdsCampaignDataSource : AdsCampaignModule.DataSource {

    var oa: OAX? = null

    override fun findIds(
        defaultDataSource: AdsCampaignModule.DataSource?,
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val context = oa?.context
        if (context != null && query.contentId != null && SyncUtils.isLocalId(query.contentId)) {
            if (defaultDataSource != null) {
                val realContentIds =
                    RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.contentId))
                if (realContentIds?.size == 1) {
                    // The delegated call receives null as its own default source and the caller's
                    // caching options unchanged.
                    return defaultDataSource.findIds(
                        null,
                        query.newBuilder().contentId(realContentIds[0]).build(),
                        cachingOptions
                    )
                }
            }
        }

        return RequestFactory.createResultRequest(
            NoResultException("LocalAdsCampaignDataSource has no result for this request")
        )
    }
}
