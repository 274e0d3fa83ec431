/*
 * Loads a tour's occupancy from a whole TourSnippet rather than an id, with no caching overload.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet

public interface OccupancyModule : BaseModule {
    public fun loadOccupancy(tourSnippet: TourSnippet): BaseRequest<TourOccupancy>
}
