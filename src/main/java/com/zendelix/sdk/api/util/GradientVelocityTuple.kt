/*
 * One point of the gradient table; calculateDuration stores velocity in m/s.
 */
package com.zendelix.sdk.api.util

internal data class GradientVelocityTuple(
    val gradient: Double,
    val velocity: Double,
)
