package app.avalanche

import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Distance related values read from detailed OOIs.
 */
object DistanceHelper {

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
}
