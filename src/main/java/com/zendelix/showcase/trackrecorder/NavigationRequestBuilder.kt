/*
 * Builds the request that turns a template tour or track, paired with its category tree, into
 * navigation GeoJson plus the category found for the template. The template's geometry comes from
 * its path when present, else from its stored GeoJson. Routing profile and speed come from the
 * category or, failing that, from the path. In navigation mode the query goes to the navigation
 * module, carrying either the geometry itself or the template id. In any other mode the geometry
 * is only normalized locally. Developer settings can send requests to another host and can expose
 * the geometry through the shared holder.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.HostRewriteRequestDelegate
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.OAApplication
import app.navigation2.NavigationEnabler
import app.extensions.getActivityAndSpeed
import kotlin.jvm.internal.Ref
import routing.noSources
import androidx.preference.PreferenceManager

/**
 * geoJsonHolder is written only when navigation and developer mode are both on, and sources are
 * used only while a network is available.
 */
class NavigationRequestBuilder(
    private val templateLoader: TrackRecorder.TemplateLoader,
    private val geoJsonHolder: Ref.ObjectRef<GeoJson?>,
    private val sources: Set<RoutingModule.RoutingSource>,
) : Function1<Pair<OoiDetailed, CategoryTree?>, BaseRequest<Pair<GeoJsonFeatureCollection, CategoryTree?>>> {
    override fun invoke(
        templateOoiAndTree: Pair<OoiDetailed, CategoryTree?>,
    ): BaseRequest<Pair<GeoJsonFeatureCollection, CategoryTree?>> {
        // The tree may be null; then no category is found, and profile and speed must come from
        // the template's path.
        val ooi = templateOoiAndTree.first
        val tree = templateOoiAndTree.second

        // Only tours and tracks carry geometry here; any other type returns a request whose result
        // is a NoResultException.
        val geoJson = when (ooi.type) {
            // A null path, or a path that yields no GeoJson, falls back to the stored GeoJson,
            // which may itself be null.
            OoiType.TOUR -> {
                // Prefer generated GeoJson instead of the one from the template
                (templateOoiAndTree.first as Tour).path?.asGeoJson()
                    ?: (templateOoiAndTree.first as Tour).geoJson
            }
            OoiType.TRACK -> {
                // Prefer generated GeoJson instead of the one from the template
                (templateOoiAndTree.first as Track).path?.asGeoJson()
                    ?: (templateOoiAndTree.first as Track).geoJson
            }
            else -> return RequestFactory.createResultRequest(NoResultException("geoJson missing, invalid template data"))
        }

        // Look for the category of the Ooi in the tree
        val findCategory = (tree?.findCategory(ooi.category.id))

        // Use the speed and profile defined there, or compute based on the track
        var speed = findCategory?.routing?.speed?.default
        var profile = findCategory?.routing?.routingProfile
        // Both values must be present. If either is missing, both are replaced from the path. For
        // example, a category with a speed but no profile still ends up with the path's profile
        // and speed.
        if (speed == null || profile == null) {
            // Fallback: derive profile and speed from the template's path
            val tourPath = when (ooi.type) {
                OoiType.TOUR -> (templateOoiAndTree.first as? Tour)?.path
                OoiType.TRACK -> (templateOoiAndTree.first as? Track)?.path
                else -> null
            } ?: return RequestFactory.createResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree?>?>(null) as BaseRequest<Pair<GeoJsonFeatureCollection, CategoryTree?>>

            // A missing path or an activity that cannot be derived ends the chain with a request
            // whose result is null, not an error.
            val activityAndSpeed = tourPath.getActivityAndSpeed()
                ?: return RequestFactory.createResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree?>?>(null) as BaseRequest<Pair<GeoJsonFeatureCollection, CategoryTree?>>

            profile = activityAndSpeed.first
            speed = activityAndSpeed.second
        }

        // The holder gets the geometry only when navigation is enabled and developer mode is
        // active; otherwise it keeps whatever it held.
        if (NavigationEnabler.isNavigationEnabled(templateLoader.application) &&
            OAApplication.getAppServices(templateLoader.application)?.isDeveloperModeActive() == true
        ) {
            geoJsonHolder.element = geoJson
        }

        // Compose a new request for the navigation segments
        return if (templateLoader.templateMode == TrackRecorder.TemplateMode.NAVIGATION) {
            // If app services are unavailable, this flag and the one below count as false, so
            // snapping and manual segments stay enabled.
            val skipSnapToNetwork = OAApplication.getAppServices(templateLoader.application.applicationContext)
                ?.isSkipSnapToNetwork() ?: false

            val manualSegmentsDisabled = OAApplication.getAppServices(templateLoader.application.applicationContext)
                ?.isManualSegmentNavigationDisabled() ?: false

            val navigationBuilder = NavigationQuery
                .builder()
                // Don't use full online data when offline
                .sources(if (ConnectivityHelper.isNetworkAvailable(templateLoader.oax.context)) sources else noSources())
                .profile(profile)
                .speed(speed)
                .skipSnapToNetwork(skipSnapToNetwork)
                .fallbackLanguageCode(NavigationUtils.fallbackLanguage(templateLoader.application))
                .enableManualSegments(!manualSegmentsDisabled)

            // A quantity format is set only when one is available; otherwise the builder's default
            // applies.
            NavigationUtils.navigationQuantityFormat(templateLoader.application.applicationContext)?.let { format ->
                navigationBuilder.quantityFormat(format)
            }

            val navigationQuery = navigationBuilder.build()

            // Developer settings may point the navigation requests to a custom server
            val context = templateLoader.oax.context
            // Reads three developer preferences: whether developer mode is on, whether the custom
            // navigation server is selected, and the hostname, which defaults to the
            // default-server string.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val developerModeActive = preferences.getBoolean(
                context.getString(R.string.preference_key_app_developer_mode_active),
                false
            )
            val customServerSelected = preferences.getString(
                context.getString(R.string.preference_key_app_developer_navigation_server),
                ""
            ).equals(context.getString(R.string.preference_value_app_developer_navigation_server_custom))
            val customHostname = preferences.getString(
                context.getString(R.string.preference_key_app_developer_navigation_server_other_hostname),
                context.getString(R.string.preference_value_app_developer_navigation_server_default)
            )

            val navigationModule = templateLoader.oax.navigation()

            // All three conditions must hold, and the hostname must differ from "Default". The
            // rewrite delegate is then assigned to the module's configuration itself, so it is not
            // limited to this query.
            if (developerModeActive && customServerSelected && customHostname != null && customHostname != "Default") {
                navigationModule.configuration = navigationModule
                    .configuration.newBuilder()
                    .requestDelegate(
                        HostRewriteRequestDelegate(
                            customHostname
                        )
                    ).build()
            }

            // Owned content with pending changes and foreign unpublished content are loaded
            // from their geoJson, everything else by id
            if ((RepositoryManager.instance(templateLoader.application).utils().isOwnedContent(ooi) &&
                        RepositoryManager.instance(templateLoader.application).utils()
                            .isUnsyncedContent(ooi)) ||
                (!RepositoryManager.instance(templateLoader.application).utils().isOwnedContent(ooi)
                        && ooi.meta.workflow != Meta.WorkflowState.PUBLISHED)
            ) {
                // Snapping is always skipped for unsynced content with crossing features; otherwise
                // the skipSnapToNetwork value from the base query applies.
                navigationModule.loadNavigationGeoJson(
                    geoJson,
                    if (NavigationUtils.containsCrossingFeatures(geoJson) &&
                        RepositoryManager.instance(templateLoader.application).utils().isUnsyncedContent(ooi)
                    ) {
                        navigationQuery.newBuilder().skipSnapToNetwork(true).build()
                    } else {
                        navigationQuery.newBuilder().skipSnapToNetwork(skipSnapToNetwork).build()
                    }
                ).transform(
                    GeoJsonWithTreeMapper(
                        findCategory
                    )
                )
            } else {
                // Content loaded by id includes owned content that is synced and other people's
                // published content. It uses the same query and pairs the result with the found
                // category.
                with(templateLoader) { navigationModule.loadTemplateGeoJson(
                    ooi.id,
                    navigationQuery
                ) }.transform(GeoJsonWithTreeMapperAlt(findCategory))
            }
        } else {
            // Outside navigation mode no request is sent: the geometry is normalized and returned
            // at once with the category.
            RequestFactory.createResultRequest(
                Pair(
                    GeoJsonUtils.normalize(geoJson),
                    findCategory
                )
            )
        }
    }

}
