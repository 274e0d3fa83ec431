/*
 * Resolves a navigation GeoJson that may be missing. A present collection is wrapped in a request
 * that already holds it as its result. When the collection is null, the code looks up the offline
 * navigation available for the id and chains that lookup into OfflineNavigationLoader, which loads
 * the GeoJson.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

class NavigationGeoJsonFallback(
    private val module: NavigationModule,
    private val id: String,
    private val templateLoader: TrackRecorder.TemplateLoader) :
    Function1<GeoJsonFeatureCollection?, BaseRequest<GeoJsonFeatureCollection>> {
    override fun invoke(geoJsonFeatureCollection: GeoJsonFeatureCollection?): BaseRequest<GeoJsonFeatureCollection> {
        return if (geoJsonFeatureCollection != null)  {
           // No loading happens here; the existing collection becomes the immediate result, so
           // both branches give callers the same request type.
           RequestFactory.createResultRequest<GeoJsonFeatureCollection>(geoJsonFeatureCollection)
        } else {
            // Fall back to the offline navigation data available for this id
            module.availableOfflineNavigation(id).chain(OfflineNavigationLoader(templateLoader, module, id))
        }
    }

}
