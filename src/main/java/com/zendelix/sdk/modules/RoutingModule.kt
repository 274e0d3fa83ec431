/*
 * Declares routing operations that return BaseRequest values: elevation lookup for one location or
 * a list, route loading over a list of RoutingSource entries with a RoutingQuery, and category
 * tree loading per OoiType. Each has a twin overload that takes a nullable CachingOptions.
 * RoutingSource pairs each source with the lowercase raw string it carries. The companion exposes
 * DEFAULT_ROUTING, a Routing built from fixed profile, speed, engine, category and function
 * values.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.Routing
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.routing.RoutingAnswer

/** Public interface of the Routing module. */
public interface RoutingModule : BaseModule {

    public fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation>
    public fun loadElevation(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<ApiLocation>

    public fun loadElevation(locations: List<ApiLocation>): BaseRequest<List<ApiLocation>>
    public fun loadElevation(locations: List<ApiLocation>, cachingOptions: CachingOptions?): BaseRequest<List<ApiLocation>>

    /**
     * Takes a list of sources, so one call can name several RoutingSource entries while still
     * yielding a single RoutingAnswer.
     */
    public fun loadRoutes(routingSources: List<RoutingSource>, routingQuery: RoutingQuery): BaseRequest<RoutingAnswer>
    public fun loadRoutes(
        routingSources: List<RoutingSource>,
        routingQuery: RoutingQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<RoutingAnswer>

    public fun loadTree(type: OoiType): BaseRequest<CategoryTree>
    public fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    /**
     * Represents the different available routing sources.
     */
    public enum class RoutingSource(public val rawValue: String) {
        /** IGN Routing. */
        IGN("ign"),

        /** oAC Routing. */
        OAC("oac"),

        /** Open Street Map Routing. */
        OSM("osm"),

        /** Swisstopo routing. */
        SWISSTOPO("swisstopo");

        // from does an exact, case-sensitive match against rawValue in declaration order:
        // from("osm") gives OSM, while from("OSM"), an unknown string or null give null, since no
        // constant has a null rawValue.
        public companion object {
            /**
             * Tries to return a [RoutingSource] of a String.
             */
            @JvmStatic
            public fun from(value: String?): RoutingSource? = values().find { it.rawValue == value }
        }
    }

    public companion object {

        /** The default routing. */
        @JvmStatic
        public val DEFAULT_ROUTING: Routing =
            Routing.builder()
                .routingProfile("hiking")
                .speed(RoutingSpeed.DEFAULT)
                .routingEngine(RoutingEngine.UNKNOWN)
                .categoryName("hikingTourTrail")
                .gvFunction("[[-0.65, 1.7892], [-0.6, 1.7495999], [-0.55, 1.7136], [-0.5, 1.6775999], [-0.45, 1.7027999], [-0.4, 1.9907999], [-0.35, 2.268], [-0.3, 2.5415998], [-0.25, 2.8151999], [-0.2, 3.0851998], [-0.15, 3.3551998], [-0.1, 3.6288], [-0.05, 3.9095998], [0.0, 4.2012], [0.05, 3.5747998], [0.1, 2.9555998], [0.15, 2.3363998], [0.2, 1.7136], [0.25, 1.5444], [0.3, 1.566], [0.35, 1.5876], [0.4, 1.6164], [0.45, 1.6451999], [0.5, 1.6775999], [0.55, 1.7136], [0.6, 1.7495999], [0.65, 1.7892]]")
                .build()
    }
}
