package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.animation.LayoutTransition
import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.views.SlidingDrawer
import com.zendelix.navigation.VelriNix
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView.InteractionMode
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView.ElevationListener as ProfileListener
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LockableViewPager
import com.zendelix.showcase.map.LocationTrackingMode
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment

import de.alpstein.alpregio.HistorischesWeserbergland.R

import app.avalanche.ResultCallback
import display.DensityUtils.dpToPx
import app.elevation.ElevationProfileLayout
import formatting.AltitudeFormatter
import formatting.DistanceFormatter
import formatting.TextFormatter
import formatting.TimeFormatter
import duration.DurationFormatter
import app.offline.MapSelection
import bitmaps.ImageUtilsEx
import ui.avalanche.DetailModule
import app.navigation3.VelriNixBinder
import app.extensions.ViewGroupUtils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Combines an [ElevationProfileView], a header with the tour stats and a sliding drawer.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), DetailModule, OoiDetailedAction, VelriNixBinder, ViewTreeObserver.OnGlobalLayoutListener {
    private val distanceFormatter: DistanceFormatter
    private val altitudeFormatter: AltitudeFormatter
    private val timeFormatter: TimeFormatter

    val currentPageIndex: Int
        get() = pager.currentItem

    private val listeners: MutableList<ElevationListener> = ArrayList()
    private val headerLayout: ViewGroup
    private val clockText: TextView
    private val descentText: TextView
    private val ascentText: TextView
    private val distanceText: TextView
    private val slidingDrawer: SlidingDrawer
    private val handlerLayout: RelativeLayout
    private val imageToggle: ImageView
    private val clockImage: ImageView
    private val pager: LockableViewPager
    private val pagerDots: TabLayout
    private val pagerDotsDivider: View
    private val profileLayout: ElevationProfileLayout
    private val elevationProfileView: ElevationProfileView
    private var pagerAdapter: ElevationPagerAdapter
    private var timeFormatWithSecondsEnabled = false

    /**
     * Only the pager's measured height counts; the header and handle are excluded. Zero while this
     * view is hidden or the drawer is closed.
     */
    val drawerHeight: Int
        get() = if (visibility == VISIBLE && isDrawerOpen) pager!!.measuredHeight else 0
    val headerHeight: Int
        get() {
            val measuredHeight = headerLayout!!.measuredHeight
            // Before the first measure pass the header reports 0, so callers get the 22 dp default
            // instead of a height that would collapse their layout.
            return if (measuredHeight == 0) defaultHeaderHeight(context) else measuredHeight
        }
    val handlerHeight: Int
        get() = handlerLayout!!.measuredHeight
    val pagerHeight: Int
        get() = pagerDots!!.measuredHeight
    private val isElevationProfileSelected: Boolean
        get() = pagerAdapter!!.count == 1 || pager!!.currentItem == pagerAdapter!!.viewsCopy().indexOf(profileLayout)

    private fun toggleDrawer(animated: Boolean) {
        if (slidingDrawer!!.isOpen) {
            if (animated) slidingDrawer.animateClose() else slidingDrawer.close()
        } else {
            if (animated) slidingDrawer.animateOpen() else slidingDrawer.open()
        }
    }

    val isDrawerOpen: Boolean
        get() = slidingDrawer!!.isOpen

    /** Opens the drawer with the profile pages; an open drawer stays as it is. */
    fun show(animated: Boolean) {
        if (!isDrawerOpen) toggleDrawer(animated)
    }

    //
    // Internal state maintenance
    //
    private fun updateLayout() {
        // Show the page indicators only if there is more than one page
        val pageCount = pagerAdapter!!.viewsCopy().size
        val hasMultiplePages = pageCount > 1
        val visibility = if (hasMultiplePages) VISIBLE else GONE
        // Only touched when it differs, so repeated calls from addPage and removePage cause no
        // extra work.
        if (visibility != pagerDots!!.visibility) {
            pagerDots.visibility = visibility
        }
        if (visibility != pagerDotsDivider!!.visibility) {
            pagerDotsDivider.visibility = visibility
        }

        // Adding bottom margin to the pager if more indicators are shown
        var params = pager!!.layoutParams as ViewGroup.MarginLayoutParams
        val currentMargin = params.bottomMargin
        // 25 dp leaves room for the page dots below the pager; 1 dp is used when they are hidden.
        val neededMargin = if (hasMultiplePages) dpToPx(context, 25f) else dpToPx(context, 1f)
        if (currentMargin != neededMargin) {
            params.bottomMargin = neededMargin
            // Assigning the params again is what makes the pager pick up the changed margin and
            // lay out again.
            pager!!.layoutParams = params
        }

        // Adjust the expanded offset of the sliding drawer to the screen height
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Example: on a 1920 px screen, subtracting 560 px gives an expandedOffset of 1360 px. The
        // extra 20 dp for multiple pages leaves room for the dots.
        val subtractHeight = if (hasMultiplePages) dpToPx(context, 280f) else dpToPx(context, 260f)
        val targetOffset = screenHeight - subtractHeight
        if (slidingDrawer!!.expandedOffset != targetOffset) {
            // refreshLayout runs only on a real change, because it re-lays the drawer.
            slidingDrawer.expandedOffset = targetOffset
            slidingDrawer.refreshLayout()
        }
    }
    //
    // Interface methods
    //
    /**
     * @see DetailModule.bind
     */
    override fun bind(api: OAX, glide: GlideRequests, textFormatter: TextFormatter, ooi: OoiDetailed) {
        // Dispatches to the handle overload for the concrete type. Only Tour and Track change this
        // view; every other type leaves it as it was, which is GONE by default.
        ooi.apply(this)
    }

    /**
     * @see VelriNixBinder.bind
     */
    override fun bind(api: OAX, glide: GlideRequests, textFormatter: TextFormatter, course: VelriNix) {
        // Without a template the covered distance is not shown. Example: 2500 covered of a 10000
        // route gives 0.25 along the profile.
        if (template != null) {
            elevationProfileView!!.userDistance =
                    course.coveredDistance / course.routeDistance
        }
    }

    /**
     * @see DetailModule.setResultCallback
     */
    override fun setResultCallback(callback: ResultCallback) {
        // No results for this module
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(avalancheReport: AvalancheReport) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(basket: Basket) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(challenge: Challenge) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(comment: Comment) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(condition: Condition) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(customPage: CustomPage) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(document: Document) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(event: Event) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(facility: Facility) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(gastronomy: Gastronomy) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(guide: Guide) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(hut: Hut) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(image: Image) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(knowledgePage: KnowledgePage) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(landingPage: LandingPage) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(literature: Literature) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(lodging: Lodging) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(mountainLift: MountainLift) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(offer: Offer) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(organization: Organization) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(poi: Poi) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(region: Region) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(skiResort: SkiResort) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(skiRun: SkiRun) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(sledgingTrack: SledgingTrack) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(socialGroup: SocialGroup) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(story: Story) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(task: Task) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(teamActivity: TeamActivity) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(tour: Tour) {
        visibility = VISIBLE
        // A missing meta or premium block counts as no access.
        val isPremiumContent = tour.meta?.premium?.isUserAccess ?: false
        // The handle opens the drawer, so it is hidden for premium-labelled tours the user may not
        // open. The header stats below are still filled.
        handlerLayout.visibility = if (tour.hasLabel(Label.PREMIUM) && !isPremiumContent) GONE else VISIBLE

        // The template always prevails, so the data is only used if no template measurement
        // was set.
        updateStats(tour.metrics, tour.clientEdit, false)
        // A template set before or after the tour arrives wins, because setData is skipped here
        // and the template setter calls setGeoJson.
        if (template == null) {
            elevationProfileView!!.setData(tour)
        }
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(track: Track) {
        visibility = VISIBLE
        handlerLayout!!.visibility = VISIBLE
        // Tracks have no client edit, and the moving time is preferred for them.
        updateStats(track.metrics, null, true)
        if (template == null) {
            elevationProfileView!!.setData(track)
        }
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(user: User) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(webcam: Webcam) {
        // Empty
    }

    /**
     * Handler method of the [OoiDetailedAction] callback.
     *
     */
    override fun handle(winterHikingTrack: WinterHikingTrack) {
        // Empty
    }
    //
    // Module specific methods
    //
    /**
     * Shows distance, duration, ascent and descent of the given metrics in the header.
     */
    fun updateStats(
            metrics: Metrics?,
            clientEdit: TourClientEdit?,
            considerMovingTime: Boolean
    ) {
        // Time: Use the moving time in case of tracks, there is no client edit. Prefer client
        // edit to metrics for tours.
        val durationFromTracking = if (considerMovingTime) metrics?.duration?.moving else null
        // A client edit duration of 0 or less is treated as missing, so the metrics' minimal
        // duration is used instead.
        val durationFromClientEdit = clientEdit?.metrics?.duration?.minimal?.takeIf { it > 0 }
        // Order of preference: moving time (tracks only), client edit minimal, metrics minimal,
        // then 0.0.
        val tourDuration = durationFromTracking
                ?: durationFromClientEdit
                ?: metrics?.duration?.minimal ?: 0.0

        // Altitude: Use the elevation of the client edit, if available, else the one of the metrics.
        val elevation = clientEdit?.metrics?.elevation ?: metrics?.elevation

        // Ascent
        val ascent = elevation?.ascent ?: 0

        // Descent
        val descent = elevation?.descent ?: 0

        // Distance: prefer the track distance, fall back to the length
        val distanceInMeter = metrics?.distance?.track ?: metrics?.length ?: 0

        // Matches the first branch of tourDuration. The moving-time icon is shown exactly when the
        // moving time was the value displayed.
        val isMovingTime = considerMovingTime && metrics?.duration?.moving != null

        distanceText!!.text = distanceFormatter.format(distanceInMeter)

        // The formatted duration is the visible text and the accessibility description alike,
        // using the same seconds setting.
        val durationText = if (timeFormatWithSecondsEnabled) DurationFormatter.of(tourDuration).formatVerbose(true) else timeFormatter.format(tourDuration).toText()
        clockText!!.text = durationText
        clockText.contentDescription = durationText

        ascentText!!.text = altitudeFormatter.format(ascent)

        descentText!!.text = altitudeFormatter.format(descent)

        clockImage!!.setImageResource(if (isMovingTime) R.drawable.ic_clock_moving_time_16dp else R.drawable.ic_clock_16dp)
    }
    //
    // Deep internal methods
    //
    /**
     * Represents a listener for [ElevationProfileView] events, e.g. to
     * update a [com.zendelix.showcase.map.MapBoxFragment].
     */
    interface ElevationListener {
        fun onLocationSelected(location: ApiLocation?, markerText: String?, isShowMarker: Boolean)
        fun clearMarker()
        fun onDrawerOpened()
        fun onDrawerClosed()
    }

    /**
     * Relative rotation. Each open and each close flips the handle by 180°, so it stays in step
     * only if those callbacks alternate.
     */
    private fun rotateHandle() {
        imageToggle!!.animate().rotationBy(180f)
    }

    var template: GeoJsonFeatureCollection? = null
        set(template) {
            // Stored before applying, so bind(course) and the handle methods see the new value.
            field = template
            template?.let {
                elevationProfileView!!.setGeoJson(it, null)
            } ?: run {
                // Clearing the template hides the user position. It does not restore the tour or
                // track data; that happens only on the next handle call.
                elevationProfileView!!.userDistance = Double.NaN
            }
        }

    /**
     * Shows the location selected in the elevation profile as a marker on the map of the
     * given fragment.
     */
    internal open class MapElevationListener(fragment: ToolbarFragment) : ElevationListener {
        private val paddingProvider: ToolbarFragment.PaddingProvider?
        private val mapHandler: ToolbarFragment.MapHandler?
        private val context = fragment.requireContext()
        private val mapListener: MapFragment.MapFragmentListener
        private var drawerOpen = false
        /**
         * All updates go through one fixed key, so at most one elevation marker exists on the map.
         * An existing marker is moved and retitled instead of being added again.
         */
        private fun placeMarker(interaction: MapBoxFragment.MapInteraction, location: ApiLocation, markerText: String) {
            val marker = interaction.getMarker(ELEVATION_PROFILE_MARKER)
            if (marker != null) {
                marker.title = markerText
                marker.position = LatLng(location.latitude, location.longitude)
            } else {
                interaction.addMarkerWithoutSnippet(ELEVATION_PROFILE_MARKER, com.mapbox.mapboxsdk.annotations.MarkerOptions()
                        .title(markerText)
                        .position(LatLng(location.latitude, location.longitude))
                        .icon(com.mapbox.mapboxsdk.annotations.IconFactory.getInstance(context)
                                .fromBitmap(
                                        ImageUtilsEx.createTouchMarker(context))))
            }
        }

        /**
         * Removes the map listener from the map handler.
         */
        fun unregister() {
            mapHandler?.removeMapListener(mapListener)
        }

        override fun onLocationSelected(location: ApiLocation?, markerTitle: String?, drawMarker: Boolean) {
            if (drawMarker && location != null) {
                // The work runs once the map interaction is available. A null title draws nothing
                // and leaves any earlier marker in place.
                mapHandler?.addInteractionListener { interaction ->
                    if (markerTitle != null) {
                        this.placeMarker(interaction, location, markerTitle)
                    }
                }
            } else {
                clearMarker()
            }
        }

        /**
         * Also called when drawing is not wanted, so a stale marker disappears when the selection
         * leaves the profile.
         */
        override fun clearMarker() {
            mapHandler?.addInteractionListener { interaction ->
                interaction.removeMarker(ELEVATION_PROFILE_MARKER)
            }
        }

        override fun onDrawerOpened() {
            drawerOpen = true
            if (paddingProvider != null) {
                paddingProvider.update()
            }
        }

        override fun onDrawerClosed() {
            drawerOpen = false
            // Closing the drawer always removes the marker before the padding is recomputed.
            clearMarker()
            if (paddingProvider != null) {
                paddingProvider.update()
            }
        }

        companion object {
            private const val ELEVATION_PROFILE_MARKER = "elevation_profile_marker"
        }

        // Registers the map listener; call [unregister] to remove it again.
        init {
            // Both may be null; every use below is null-checked, so without a map handler the
            // listener does nothing.
            paddingProvider = fragment.getPaddingProvider()
            mapHandler = fragment.getMapHandler()
            mapListener = object : MapFragment.MapFragmentListener {
                override fun onProjectLoaded(fragment: MapFragment, map: MapSelection) {
                    // If the drawer is open, apply its state again once the map is ready
                    if (drawerOpen) {
                        // A newly selected map has neither the marker state nor the padding.
                        // Closing and then opening re-applies both, and drawerOpen ends true
                        // because open runs last.
                        mapHandler?.addInteractionListener {
                            onDrawerClosed()
                            onDrawerOpened()
                        }
                    }
                }

                override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) {}
                override fun onSnippetSelectedForMap(fragment: MapFragment, snippet: OoiSnippet) {}
                override fun onSnippetDrag(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {}
                override fun onSnippetLongDrag(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {}

                override fun onSnippetTap(fragment: MapFragment, snippet: OoiSnippet, point: LatLng): Boolean {
                    return false
                }

                override fun onSnippetLongTap(fragment: MapFragment, snippet: OoiSnippet) {}

                override fun onMapTap(fragment: MapFragment, point: LatLng): Boolean {
                    return false
                }

                override fun onClusterTapped(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {}
                override fun onClusterLongTap(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {}
                override fun onMapEvent(fragment: MapFragment, event: MapFragment.MapEvent) {}
                override fun onMarkerTap(fragment: MapFragment, snippetKey: String, marker: Marker) {}
                override fun onMarkerLongTap(fragment: MapFragment, snippetKey: String, marker: Marker) {}

                override fun getInfoWindowView(fragment: MapFragment, snippetKey: String, marker: Marker): View? {
                    return null
                }

                override fun onMarkerInfoWindow(fragment: MapFragment, snippetKey: String, marker: Marker) {}
                override fun getInfoWindowForSnippet(fragment: MapFragment, snippet: OoiSnippet): View? {
                    return null
                }

                override fun onInfoWindowShown(fragment: MapFragment, snippet: OoiSnippet) {}
                override fun onLocationReceived(fragment: MapFragment, location: Location) {}
                override fun onLayerChanged(fragment: MapFragment, trackingMode: LocationTrackingMode) {}

                override fun onSegmentTap(fragment: MapFragment, segment: Segment, point: LatLng) {}

                override fun onSegmentLongTap(fragment: MapFragment, segment: Segment, point: LatLng) {}
            }
            // Registered on construction; unregister must be called or the listener stays attached
            // to the map handler.
            mapHandler?.addMapListener(mapListener)
        }
    }

    /**
     * Adds a listener to be notified about elevation profile events.
     *
     * @param listener
     */
    fun addListener(listener: ElevationListener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Enables or disables the header click and the dragging of the drawer.
     *
     * @param enabled
     * @see android.view.View.setEnabled
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Reads isEnabled after super so the final state decides, including any override of
        // isEnabled.
        if (isEnabled) {
            headerLayout!!.isClickable = true
            slidingDrawer!!.enableDragging()
        } else {
            headerLayout!!.isClickable = false
            slidingDrawer!!.disableDragging()
        }
    }

    /**
     * Changes the interaction mode of [ElevationProfileView].
     *
     * @param interactionMode
     * interactionMode
     */
    fun setInteractionMode(interactionMode: InteractionMode) {
        elevationProfileView!!.interactionMode = interactionMode
    }

    /**
     * Sets the padding of the child views of this layout.
     *
     * @param left
     * left border
     * @param top
     * top border
     * @param right
     * right border
     * @param bottom
     * bottom border
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Padding goes to the header and the pages, not to this LinearLayout itself; super is not
        // called.
        headerLayout!!.setPadding(left, top, right, bottom)
        profileLayout.setPadding(left, top, right, bottom)
        for (child in pagerAdapter!!.viewsCopy()) {
            child.setPadding(left, top, right, bottom)
        }
    }

    /**
     * Adds the given view to the list of views maintained by the pager at the given position.
     *
     * If the view already exists, nothing happens.
     *
     * @param index
     * index
     * @param view
     * view
     * @return true if the view was added successfully, false otherwise.
     */
    fun addPage(index: Int, view: View): Boolean {
        // A view can be a page only once; ViewPager's isViewFromObject relies on view identity.
        if (contains(view)) return false
        val views: MutableList<View> = pagerAdapter!!.viewsCopy().toMutableList()
        // The index is clamped. Example: 5 with two existing views inserts at 2; -1 inserts at 0.
        views.add(min(max(0, index), views.size), view)
        // With one page the whole profile reacts to touch. With more pages only the dot does, so
        // swipes elsewhere reach the pager.
        elevationProfileView!!.interactionMode =
                if (views.size == 1) InteractionMode.TOUCH_EVERYWHERE else InteractionMode.TOUCH_DOT
        elevationProfileView.withWayInfo = true

        // create a new adapter to refresh the view pager
        // this will also remove the views from their parents and add them again
        pagerAdapter = ElevationPagerAdapter(views)
        pager!!.adapter = pagerAdapter
        updateLayout()
        return true
    }

    /**
     * Removes the given view from the view pager.
     *
     * @param view
     * the view to remove
     * @return true if a view was removed, false otherwise, f.e. if the view wasn't part
     * of the view pager.
     */
    fun removePage(view: View): Boolean {
        val views: MutableList<View> = pagerAdapter!!.viewsCopy().toMutableList()
        // Returns false when the view was not a page, and nothing is rebuilt.
        if (!views.remove(view)) {
            return false
        }
        elevationProfileView!!.interactionMode =
                if (views.size == 1) InteractionMode.TOUCH_EVERYWHERE else InteractionMode.TOUCH_DOT

        // create a new adapter to refresh the view pager
        // this will also remove the views from their parents and add them again
        pagerAdapter = ElevationPagerAdapter(views)
        pager!!.adapter = pagerAdapter
        updateLayout()
        return true
    }

    /**
     * Returns true if this view pager already contains the given view,
     * false otherwise.
     *
     * @param view
     * a view
     * @return true if this view pager already contains the given view,
     * false otherwise.
     */
    operator fun contains(view: View): Boolean {
        return pagerAdapter!!.viewsCopy().contains(view)
    }

    /**
     * Highlights the range between the given fractions of the route in the elevation profile.
     *
     * @param startPos
     * the starting position from 0 to 1
     * @param endPos
     * the ending position from 0 to 1
     */
    fun setHighlightRange(startPos: Double, endPos: Double) {
        // Accepts only 0 ≤ startPos < endPos ≤ 1 with no NaN. Anything else is ignored silently
        // and the previous highlight stays.
        if (!java.lang.Double.isNaN(startPos) && !java.lang.Double.isNaN(endPos) && startPos < 1 &&
                endPos <= 1 && startPos >= 0 && endPos > 0 && endPos > startPos) {
            elevationProfileView!!.setHighlightRange(startPos, endPos)
        }
    }

    /**
     * Sets the currently selected page.
     *
     * @param pageIndex
     * the wanted page index
     */
    fun setPageIndex(pageIndex: Int) {
        // ViewPager clamps out-of-range indices to the existing pages.
        pager!!.currentItem = pageIndex
    }

    fun setStaticEnabled(toggles: Boolean) {
        elevationProfileView!!.isStatic = toggles
    }

    /**
     * Sets if the elevation profile is visible or not.
     *
     * @param visibility
     * View.(VISIBLE|INVISIBLE|GONE)
     */
    override fun setVisibility(visibility: Int) {
        // The one-shot layout listener is added only on a real change and before super, so the
        // layout pass the change triggers is the one that reaches onGlobalLayout.
        if (this.visibility != visibility) {
            // Update the activity after the next layout pass
            viewTreeObserver.addOnGlobalLayoutListener(this)

            super.setVisibility(visibility)
        }
    }

    /**
     * Updates the [MainActivity] after the layout pass following a visibility change.
     */
    override fun onGlobalLayout() {
        // Removed first so the activity updates once per visibility change, not on every later
        // layout.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        (ViewGroupUtils.findActivity(this) as? MainActivity)?.update()
    }

    /**
     * Unregisters the map listeners and clears their markers.
     */
    override fun onDetachedFromWindow() {
        // Map listeners are unregistered so the map handler no longer holds them. Every listener
        // then clears its marker so none is left on the map after this view is gone.
        for (listener in listeners) {
            if (listener is MapElevationListener) {
                listener.unregister()
            }
            listener.clearMarker()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Sets the POIs shown in the elevation profile.
     *
     * @param snippets
     */
    fun setPois(snippets: List<OoiSnippet>) {
        elevationProfileView!!.setPois(snippets)
    }

    /**
     * Sets the waypoints shown in the elevation profile.
     *
     * @param waypoints
     */
    fun setWaypoints(waypoints: List<Waypoint>) {
        elevationProfileView!!.setWaypoints(waypoints)
    }

    fun setSimplificationEnabled(enabled: Boolean) {
        elevationProfileView!!.simplificationEnabled = enabled
    }

    fun setTimeFormatWithSecondsEnabled(enabled: Boolean) {
        timeFormatWithSecondsEnabled = enabled
    }

    /**
     * A pager adapter over a fixed list of views.
     */
    private class ElevationPagerAdapter internal constructor(views: List<View>?) : PagerAdapter() {
        private val views: MutableList<View>

        init {
            // An empty pager is rejected, so at least one page always exists; the profile is the
            // first one.
            if (views == null || views.isEmpty()) {
                throw IllegalArgumentException("You must not pass an empty list of views")
            }
            this.views = views.toMutableList()
        }

        /**
         * Returns a copy, so callers can edit it and build a new adapter without changing this
         * one.
         */
        fun viewsCopy(): List<View> {
            return views.toMutableList()
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return view === `object`
        }

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]

            // Detach the view from a previous parent before adding it
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    companion object {
        /**
         * Creates an [ElevationListener] that shows the selected location on the map of the
         * given fragment.
         *
         * @param fragment
         * the fragment
         * @return an [ElevationListener]
         */
        @JvmStatic
        fun createListener(fragment: ToolbarFragment): ElevationListener = MapElevationListener(fragment)

        /**
         * The height of the header section while it has not been measured yet.
         *
         * @return height in pixels
         */
        @JvmStatic
        fun defaultHeaderHeight(context: Context?): Int {
            // Without a context the default height is 0.
            return if (context != null) dpToPx(context, 22f).toInt() else 0
        }
    }

    init {
        distanceFormatter = TextFormatter.builder(context)
                .buildDistanceFormatter()
        altitudeFormatter = TextFormatter.builder(context)
                .buildAltitudeFormatter()
        timeFormatter = TextFormatter.builder(context)
                .buildTimeFormatter()
        // The layout must be inflated into this view before any findViewById below can succeed.
        inflate(context, R.layout.ooi_details_module_elevation_profile_view, this)
        headerLayout = findViewById(R.id.elevation_profile_header_layout)
        clockText = findViewById(R.id.elevation_clock_text)
        descentText = findViewById(R.id.elevation_descent_text)
        ascentText = findViewById(R.id.elevation_ascent_text)
        distanceText = findViewById(R.id.elevation_distance_text)
        slidingDrawer = findViewById(R.id.elevation_profile_sliding_drawer)
        handlerLayout = findViewById(R.id.elevation_profile_handler)
        imageToggle = findViewById(R.id.elevation_profile_image_toggle)
        clockImage = findViewById(R.id.elevation_clock_image)
        pager = findViewById(R.id.view_pager)
        pagerDots = findViewById(R.id.elevation_profile_pager_dots)
        pagerDotsDivider = findViewById(R.id.elevation_profile_pager_dots_divider)
        // The profile is built in code, not inflated, and is placed into the pager only through
        // the adapter.
        profileLayout = ElevationProfileLayout(context)
        elevationProfileView = profileLayout.elevationProfileView
        // The profile starts as the single page, so no dots are shown and it accepts touch
        // everywhere.
        pagerAdapter = ElevationPagerAdapter(CollectionUtils.wrap(profileLayout))
        orientation = VERTICAL
        layoutTransition = LayoutTransition()
        headerLayout.setOnClickListener { toggleDrawer(true) }
        slidingDrawer.setOnDrawerOpenListener {
            rotateHandle()
            for (listener in listeners) {
                listener.onDrawerOpened()
            }
        }
        slidingDrawer.setOnDrawerCloseListener {
            rotateHandle()
            // Closing forgets the touched position, so reopening starts with no selection.
            elevationProfileView.resetTouchPosition()
            for (listener in listeners) {
                listener.onDrawerClosed()
            }
        }

        // Lay out the profile again when the width of the drawer changes
        slidingDrawer.addOnLayoutChangeListener { _: View?, left: Int, _: Int, right: Int, _: Int, oLeft: Int, _: Int, oRight: Int, _: Int ->
            if (abs(left - right) != abs(oLeft - oRight)) {
                elevationProfileView.requestLayout()
            }
        }
        // Keeps up to two pages on each side alive, so swiping does not destroy and rebuild page
        // views.
        pager.offscreenPageLimit = 2
        elevationProfileView.withWayInfo = true
        elevationProfileView.withPois = true
        elevationProfileView.withWaypoints = true

        // disable the drawer while interacting
        elevationProfileView.addListener(object : ProfileListener {
            override fun onTouchStart() {
                // Dragging the drawer or swiping the pager would steal the gesture while the
                // profile is being scrubbed.
                slidingDrawer.disableDragging()
                pager.locked = true // disallow the view pager to consume these touch events
            }

            override fun onTouchEnd() {
                // Restores dragging only while this view is enabled, so setEnabled(false) keeps
                // it disabled.
                if (this@OoiElevationProfileView.isEnabled) {
                    slidingDrawer.enableDragging()
                }
                pager.locked = false // allow the view pager to consume these touch events
            }

            override fun onLocationSelected(location: ApiLocation?, markerTitle: String?) {
                // The marker is shown only while the profile page is the visible one. Listeners
                // still get the location either way.
                val show = isElevationProfileSelected
                for (listener in listeners) {
                    listener.onLocationSelected(location, markerTitle, show)
                }
            }
        })

        // Redraw the drawer after any layout change of the profile
        elevationProfileView.addOnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int -> slidingDrawer.invalidate() }

        // setup the view pager
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // clear any selected marker if not showing the elevation profile
                if (!isElevationProfileSelected) {
                    for (listener in listeners) {
                        listener.clearMarker()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // With autoRefresh true, the dots follow each new adapter set by addPage and removePage.
        pagerDots.setupWithViewPager(pager, true)

        // update layout size values
        updateLayout()

        // Default state
        if (!isInEditMode) {
            // Hidden until a tour or track is handled. The layout editor keeps it visible because
            // it has no data source.
            visibility = GONE
        }
    }
}
