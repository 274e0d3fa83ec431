/*
 * Declares avalanche report lookups by query at three depths: an id list, pageable snippets and
 * pageable full reports, each also with an overload taking nullable caching options.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery

public interface AvalancheReportModule : BaseModule {
    public fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse>
    public fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet>
    public fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport>
    /**
     * Null caching options are allowed by these signatures; what null means is left to the
     * implementation.
     */
    public fun loadAvalancheReportIds(query: AvalancheReportQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun loadAvalancheReportSnippets(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet>
    public fun loadAvalancheReports(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport>
}
