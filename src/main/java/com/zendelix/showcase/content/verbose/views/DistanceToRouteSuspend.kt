/*
 * Suspend extension on Tour that converts the Android Location to the API location type and
 * returns the Float from SegmentSplitter's distanceToNearest on the tour's geoJson.
 */
package com.zendelix.showcase.content.verbose.views

import android.location.Location
import app.extensions.toApiLocation
import app.midalor.SegmentSplitter
import com.zendelix.sdk.objects.ooi.verbose.Tour

suspend fun Tour.distanceToRouteSuspend(location: Location): Float {
    return with(SegmentSplitter) { geoJson.distanceToNearest(location.toApiLocation()) }
}
