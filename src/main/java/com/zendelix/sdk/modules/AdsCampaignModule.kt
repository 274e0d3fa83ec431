/*
 * Declares the ad-campaign lookups: one query gives an id list, a pageable list of snippets or a
 * pageable list of detailed objects, each with or without caching options.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery

public interface AdsCampaignModule : BaseModule {
    public fun findAdIds(query: AdsCampaignQuery): BaseRequest<IdListResponse>
    public fun findAdIds(query: AdsCampaignQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun findAdSnippets(query: AdsCampaignQuery): PageableRequest<OoiSnippet>
    public fun findAdSnippets(query: AdsCampaignQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun findAds(query: AdsCampaignQuery): PageableRequest<OoiDetailed>
    public fun findAds(query: AdsCampaignQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * DataSource lets a replacement supply the id lookup; it receives the default data source,
     * which may be null, along with the query and caching options.
     */
    public interface DataSource {
        public fun findIds(defaultDataSource: AdsCampaignModule.DataSource?, query: AdsCampaignQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
