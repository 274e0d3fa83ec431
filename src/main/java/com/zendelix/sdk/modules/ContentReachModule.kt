/*
 * Declares sending content reach aspects as one tracking request and loading a report by id.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport

public interface ContentReachModule : BaseModule {
    public fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit>
    public fun loadReport(id: String): BaseRequest<ContentReachReport>
    public fun loadReport(id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport>

    /**
     * DataSource can replace report loading; it gets the default source, possibly null, besides
     * the id and caching options.
     */
    public interface DataSource {
        public fun loadReport(defaultDataSource: ContentReachModule.DataSource?, id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport>
    }
}
