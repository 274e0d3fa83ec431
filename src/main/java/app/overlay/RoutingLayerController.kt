/*
 * Shows or hides the lift and ferry routing layers of a map style according to the routing profile
 * and the route planner settings. A static table maps each profile name to the layer ids for its
 * lift and ferry options. Several profiles share layers, and only some have a lift layer. Each
 * update first hides every layer in the table, then shows those of the given profile whose setting
 * is on.
 */
package app.overlay

import android.content.Context

import com.mapbox.mapboxsdk.maps.Style
import com.zendelix.showcase.settings.RoutePlannerSettings

import com.mapbox.mapboxsdk.style.layers.PropertyFactory as StyleProperties

class RoutingLayerController(context: Context) {
    
    companion object {
        /**
         * The inner keys match the two settings checked in updateLayerVisibility. Profiles without
         * a lift entry, such as cycling, never show a lift layer.
         */
        private val profileLayerIds = mapOf(
            "hiking" to mapOf(
                "route_planner_include_lifts" to "routing_lift_hiking",
                "route_planner_include_ferries" to "routing_ferry_hiking"
            ),
            "cycling" to mapOf(
                "route_planner_include_ferries" to "routing_ferry_cycling"
            ),
            "mountainBiking" to mapOf(
                "route_planner_include_lifts" to "routing_lift_mountainBiking",
                "route_planner_include_ferries" to "routing_ferry_cycling"
            ),
            "racingBike" to mapOf(
                "route_planner_include_ferries" to "routing_ferry_cycling"
            ),
            "alpine" to mapOf(
                "route_planner_include_lifts" to "routing_lift_hiking",
                "route_planner_include_ferries" to "routing_ferry_hiking"
            ),
            "motor" to mapOf(
                "route_planner_include_ferries" to "routing_ferry_motor"
            )
        )
    }
    
    private val settings = RoutePlannerSettings(context)
    
    /**
     * Updates the visibility of routing-specific layers (lifts, ferries) based on current settings.
     * All routing layers are hidden by default, then only the relevant ones are shown.
     */
    fun updateLayerVisibility(
        isRoutingOptionsEnabled: Boolean,
        style: Style,
        routingProfile: String?
    ) {
        // Returns without changes while the style is still loading, so visibility stays as it was
        // until a later call.
        if (!style.isFullyLoaded) return

        // Hide all routing layers by default (from all profiles)
        profileLayerIds.values.flatMap { it.values }
            .toSet()
            .forEach { layerId ->
                style.getLayer(layerId)?.setProperties(StyleProperties.visibility(
                    "none"))
            }

        // Only show layers for enabled features
        if (isRoutingOptionsEnabled && !routingProfile.isNullOrBlank()) {
            // An unknown profile name leaves all layers hidden. Because the hide pass removes
            // shared layers first, a profile such as alpine can show routing_lift_hiking again.
            profileLayerIds[routingProfile]?.let { layers ->
                if (settings.includeLifts) {
                    layers["route_planner_include_lifts"]?.let { layerId ->
                        style.getLayer(layerId)?.setProperties(StyleProperties.visibility(
                            "visible"))
                    }
                }
                if (settings.includeFerries) {
                    // Example: for "motor" with ferries on, only routing_ferry_motor becomes
                    // visible; with ferries off, everything stays hidden.
                    layers["route_planner_include_ferries"]?.let { layerId ->
                        style.getLayer(layerId)?.setProperties(
                            StyleProperties.visibility("visible"))
                    }
                }
            }
        }
    }
}
