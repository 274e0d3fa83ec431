/*
 * Declares route data calls. Navigation GeoJSON can be loaded from a GeoJson value or from an id,
 * and way attributes only from a GeoJson value. availableOfflineNavigation reports what offline
 * navigation exists for an id. Only the id-based GeoJSON load has a pluggable DataSource.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.WayAttributes
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.navigation.WayAttributesQuery
import com.zendelix.sdk.modules.RoutingModule.RoutingSource

public interface NavigationModule : BaseModule {
    public fun availableOfflineNavigation(id: String): BaseRequest<AvailableOfflineNavigation>
    public fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection>
    public fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery, cachingOptions: CachingOptions?): BaseRequest<GeoJsonFeatureCollection>
    public fun loadNavigationGeoJson(id: String, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection>
    public fun loadNavigationGeoJson(id: String, query: NavigationQuery, cachingOptions: CachingOptions?): BaseRequest<GeoJsonFeatureCollection>
    /**
     * Way attributes have no id overload, unlike loadNavigationGeoJson, so a caller holding only
     * an id must first obtain the GeoJson.
     */
    public fun loadWayAttributes(geoJson: GeoJson, query: WayAttributesQuery): BaseRequest<WayAttributes>
    public fun loadWayAttributes(geoJson: GeoJson, query: WayAttributesQuery, cachingOptions: CachingOptions?): BaseRequest<WayAttributes>

    /**
     * The hook for the id-based GeoJSON load. It receives a nullable defaultDataSource of the same
     * type and always gets cachingOptions explicitly, which may be null.
     */
    public interface DataSource {
        public fun loadNavigationGeoJson(defaultDataSource: NavigationModule.DataSource?, id: String, query: NavigationQuery, cachingOptions: CachingOptions?): BaseRequest<GeoJsonFeatureCollection>
    }

    /**
     * profile, speed and sources are nullable, so a result may carry only the id. sources is a
     * Set, so each RoutingSource appears at most once.
     */
    public data class AvailableOfflineNavigation(
        val id: String,
        val profile: String?,
        val speed: Double?,
        val sources: Set<RoutingSource>?,
    )
}
