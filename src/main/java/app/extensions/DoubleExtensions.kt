package app.extensions

import math.MathUtils
import java.math.BigDecimal

/**
 * Rounds the given double to a long; returns -1 for infinite or NaN values.
 */
internal fun Double.toSafeLong(): Long {
    return when {
        isInfinite() || isNaN() -> -1L
        else -> MathUtils.roundToLong(this)
    }
}

fun Double.roundToPlaces(places: Int): Double {
    // NaN and infinities are returned unchanged because BigDecimal cannot represent them.
    return if (isInfinite() || isNaN()) this else BigDecimal.valueOf(this).setScale(places, BigDecimal.ROUND_HALF_UP).toDouble()
}
