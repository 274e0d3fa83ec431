/*
 * Loads navigation GeoJson for an id from offline data. It receives the offline navigation that is
 * available and builds a query from that data's own sources, profile and speed. It then requests
 * the GeoJson from the navigation module. It is the second step of the chain in
 * NavigationGeoJsonFallback.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

class OfflineNavigationLoader(private val templateLoader: TrackRecorder.TemplateLoader,
                                      private val module: NavigationModule,
                                      private val id: String
) :
    Function1<NavigationModule.AvailableOfflineNavigation, BaseRequest<GeoJsonFeatureCollection>> {
    override fun invoke(offlineNavigation: NavigationModule.AvailableOfflineNavigation): BaseRequest<GeoJsonFeatureCollection> {
        // Unlike the online query, this query sets no snapping, manual-segment or quantity-format
        // options, so builder defaults apply; only the fallback language comes from the app.
        val query = NavigationQuery
            .builder()
            .sources(offlineNavigation.sources)
             .profile(offlineNavigation.profile)
             .speed(offlineNavigation.speed)
            .fallbackLanguageCode(NavigationUtils.fallbackLanguage(templateLoader.application))
            .build()
        return module.loadNavigationGeoJson(id,  query)
    }
}
