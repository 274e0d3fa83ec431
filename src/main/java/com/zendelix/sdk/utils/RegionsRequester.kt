package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.GeoRegion

/**
 * Requests the regions of a map area while the map moves.
 */
class RegionsRequester(private val search: SearchModule) : ContinuousRequester<RegionsQuery, List<GeoRegion>>() {

    override fun createRequest(query: RegionsQuery): BaseRequest<List<GeoRegion>>? = search.regions(query)
}
