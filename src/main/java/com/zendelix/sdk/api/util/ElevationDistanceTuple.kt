/*
 * Pairs a possibly missing elevation with cumulative distance along a path.
 */
package com.zendelix.sdk.api.util

internal data class ElevationDistanceTuple(
    val elevation: Double?,
    val distance: Double,
)
