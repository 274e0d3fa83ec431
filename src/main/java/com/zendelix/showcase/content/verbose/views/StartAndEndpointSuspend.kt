/*
 * Suspend extension on Tour that converts the Location to the API type and returns the pair of
 * Floats from SegmentSplitter's splitDistances on the tour's geoJson.
 */
package com.zendelix.showcase.content.verbose.views

import android.location.Location
import app.extensions.toApiLocation
import app.midalor.SegmentSplitter
import com.zendelix.sdk.objects.ooi.verbose.Tour

suspend fun Tour.startAndEndpointSuspend(location: Location): Pair<Float, Float> {
    return with(SegmentSplitter) { geoJson.splitDistances(location.toApiLocation()) }
}
