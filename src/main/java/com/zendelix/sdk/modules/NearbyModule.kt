/*
 * Declares searches for things near a place given by a NearbyQuery, at three levels of detail. Ids
 * come as one IdListResponse, and snippets and full OoiDetailed objects come as pageable requests.
 * Each search also has an overload taking nullable CachingOptions.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.api.nearby.NearbyQuery

public interface NearbyModule : BaseModule {
    public fun findIds(query: NearbyQuery): BaseRequest<IdListResponse>
    public fun findIds(query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet>
    public fun findOoiSnippets(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed>
    public fun findOois(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * Only the id search is pluggable. It gets a nullable defaultDataSource of the same type and
     * receives cachingOptions explicitly, possibly null.
     */
    public interface DataSource {
        public fun findIds(defaultDataSource: NearbyModule.DataSource?, query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
