/*
 * Suspend extension on Tour that converts the Location to the API type and returns the Float from
 * SegmentSplitter's length on the tour's geoJson.
 */
package com.zendelix.showcase.content.verbose.views

import android.location.Location
import app.extensions.toApiLocation
import app.midalor.SegmentSplitter
import com.zendelix.sdk.objects.ooi.verbose.Tour

suspend fun Tour.distanceToStartSoFarSuspend(location: Location): Float {
    return with(SegmentSplitter) { geoJson.length(location.toApiLocation()) }
}
