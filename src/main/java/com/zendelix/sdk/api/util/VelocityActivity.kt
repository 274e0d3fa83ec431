package com.zendelix.sdk.api.util

/**
 * One piece of the velocity function: v = a * gradient + b for gradients from [currentGradient]
 * (inclusive) to [nextGradient] (exclusive).
 */
internal data class VelocityActivity(
    val currentGradient: Double,
    val nextGradient: Double,
    val a: Double,
    val b: Double,
)
