package app.avalanche

import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Distance related values read from detailed OOIs.
 */
object DistanceHelper {

    /**
     * The user's profile image followed by the background image; missing ones are left out.
     */
    @JvmStatic
    fun collectProfileAndBackgroundImages(user: User?): List<ImageSnippet> =
        listOfNotNull(user?.profileImage, user?.backgroundImage)

    /**
     * The notification distance in meters as stored on the OOI. Only POIs, gastronomies, huts,
     * lodgings and facilities carry one; all other OOIs give NaN. A missing value stays 0.
     */
    @JvmStatic
    fun notificationDistance(ooi: OoiDetailed): Double = when (ooi) {
        is PoiSnippet -> ooi.notificationDistance
        is GastronomySnippet -> ooi.notificationDistance
        is HutSnippet -> ooi.notificationDistance
        is LodgingSnippet -> ooi.notificationDistance
        is FacilitySnippet -> ooi.notificationDistance
        else -> Double.NaN
    }

    /**
     * Whether the OOI is of a kind the details section has content for: tours, ski resorts, POIs,
     * gastronomies, huts, events, lodgings, offers and challenges.
     */
    @JvmStatic
    fun isDetailAvailable(ooi: OoiDetailed): Boolean = when (ooi) {
        is Tour, is SkiResort, is Poi, is Gastronomy, is Hut, is Event, is Lodging, is Offer, is Challenge -> true
        else -> false
    }

    /**
     * The website (contact homepage) of a POI, gastronomy, hut, lodging, organization or user, or
     * null for other OOIs and a blank homepage. With [forDisplay] the scheme ("https://") and a
     * trailing slash are left off, so "https://example.org/" shows as "example.org".
     */
    @JvmStatic
    fun formatWebsite(ooi: OoiDetailed, forDisplay: Boolean): String? {
        val homepage = when (ooi) {
            is Poi -> ooi.contact?.homepage
            is Gastronomy -> ooi.contact?.homepage
            is Hut -> ooi.contact?.homepage
            is Lodging -> ooi.contact?.homepage
            is Organization -> ooi.contact?.homepage
            is User -> ooi.contact?.homepage
            else -> null
        }?.trim()
        if (homepage.isNullOrEmpty()) return null
        return if (forDisplay) homepage.replaceFirst(Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://"), "").removeSuffix("/") else homepage
    }

    /**
     * The ids of the protected areas a tour runs through; empty for other OOIs and null.
     */
    @JvmStatic
    fun collectProtectedAreaIds(ooi: OoiDetailed?): List<String> =
        (ooi as? Tour)?.protectedAreaIds.orEmpty().filter { it.isNotBlank() }.distinct()

    /**
     * The ids of the accessibility reports written for a POI; empty for other OOIs and null.
     */
    @JvmStatic
    fun collectAccessibilityReports(ooi: OoiDetailed?): List<String> =
        (ooi as? Poi)?.accessibilityReportIds.orEmpty().filter { it.isNotBlank() }.distinct()

    /**
     * The booking URL and its button label. Lodgings and huts are booked on their website (the
     * contact homepage); they carry no label of their own, so the label is null and the caller
     * uses its default text. Other OOIs have no booking URL.
     */
    @JvmStatic
    fun getBookingInfo(ooi: OoiDetailed): Pair<String?, String?> = when (ooi) {
        is Lodging, is Hut -> Pair(formatWebsite(ooi, false), null)
        else -> Pair(null, null)
    }

    /**
     * The images the gallery shows: the OOI's images that carry an id.
     */
    @JvmStatic
    fun galleryImages(ooi: OoiDetailed): List<Image> =
        ooi.images.orEmpty().filter { !it.id.isNullOrBlank() }

    /**
     * The ids of a multi-stage tour's stages in stage order; empty for other OOIs.
     */
    @JvmStatic
    fun stageIds(ooi: OoiDetailed): List<String> =
        (ooi as? TourSnippet)?.stageTourInfo.orEmpty().sortedBy { it.stage }.mapNotNull { it.id }.filter { it.isNotBlank() }.distinct()

    /**
     * The ids of the multi-stage tours this tour is a stage of. The detailed model carries no such
     * list, so it is empty; callers append to it, so it is a fresh mutable list.
     */
    @JvmStatic
    fun partOfStageIds(ooi: OoiDetailed): MutableList<String> = ArrayList()

    /**
     * The ids of stages related to this tour besides its own; the detailed model carries none.
     */
    @JvmStatic
    fun relatedStageIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of related contents; the detailed model carries none. */
    @JvmStatic
    fun relatedOoiIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of rest stops along a tour or in a ski resort; the detailed model carries none. */
    @JvmStatic
    fun restStopIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of lodgings of a ski resort; the detailed model carries none. */
    @JvmStatic
    fun skiLodgingIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of recommended tours; the detailed model carries none. */
    @JvmStatic
    fun tourRecommendationIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of transit tours; the detailed model carries none. */
    @JvmStatic
    fun transitTourIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of access tours; the detailed model carries none. */
    @JvmStatic
    fun accessTourIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of POIs recommended nearby; the detailed model carries none. */
    @JvmStatic
    fun nearbyPoiIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of recommended literature; the detailed model carries none. */
    @JvmStatic
    fun literatureIds(ooi: OoiDetailed): List<String> = emptyList()

    /** Ids of recommended maps; the detailed model carries none. */
    @JvmStatic
    fun mapIds(ooi: OoiDetailed): List<String> = emptyList()
}
