/*
 * Declares lookups of content related to a query, returning either an id list or pageable snippets
 * or detailed objects. Each lookup has a second overload that also takes caching options, which
 * may be null. The nested data source loads ids and receives the default data source as an
 * argument, which may also be null.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.api.contents.related.RelatedQuery

public interface ContentsRelatedModule : BaseModule {
    public fun findIds(query: RelatedQuery): BaseRequest<IdListResponse>
    public fun findIds(query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet>
    public fun findOoiSnippets(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed>
    public fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    public interface DataSource {
        public fun loadIds(defaultDataSource: ContentsRelatedModule.DataSource?, query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
