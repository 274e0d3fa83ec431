/*
 * Holds two helpers. One picks an activity label and a speed from a tour path's segment routing.
 * The other appends a smoothed cubic curve through given points to an Android Path, using straight
 * lines where a control point would pass a y limit.
 */
package app.extensions

import android.graphics.Path
import android.graphics.PointF
import com.zendelix.sdk.objects.geojson.edit.TourPath
import kotlin.Pair

internal fun TourPath.getActivityAndSpeed(): Pair<String, Double> {
    var speedInKmPerHour: Double? = null

    // Search path segments for the first segment with a speed set.
    for (i in 0 until segments.size) {
        if (speedInKmPerHour != null) break
        // The loop breaks on the iteration after a non-null speed is found, so only the first
        // segment with a speed counts.
        speedInKmPerHour = segments[i].meta?.routing?.speed
    }

    // Use the result to guess an initial activity type
    val activity: String
    // Thresholds in km/h: below 4 gives alpine, below 7 or unknown gives hiking, below 25 cycling,
    // above 25 motor, and exactly 25 hiking. For example, 12.0 gives cycling.
    if (speedInKmPerHour != null && speedInKmPerHour < 4.0) {
        activity = "alpine"
    } else if (speedInKmPerHour == null || speedInKmPerHour < 7.0) {
        activity = "hiking"
    } else {
        activity = if (speedInKmPerHour < 25.0) {
            "cycling"
        } else if (speedInKmPerHour > 25.0) {
            "motor"
        } else {
            "hiking"
        }
    }

    return Pair(activity, speedInKmPerHour ?: 4.2) // default speed when no segment has one
}

/**
 * An empty list draws nothing, and a single point only moves to it.
 */
internal fun Path.addSmoothCurve(interpolationPoints: List<PointF>, bottomClamp: Float? = null, topClamp: Float? = null, alpha: Float = 1f / 3f) {
    if (interpolationPoints.isEmpty()) return

    // start at first point
    moveTo(interpolationPoints[0].x, interpolationPoints[0].y)

    val lastIndex = interpolationPoints.size - 1
    for (i in 0 until lastIndex) {

        val p1 = interpolationPoints[i]
        // The modulo and the pBefore wrap only keep indices in range. The first and last segments
        // use p2 - p1 as their tangent instead of those wrapped points.
        val p2 = interpolationPoints[(i + 1) % interpolationPoints.size]

        val pBefore = interpolationPoints[ if (i == 0) interpolationPoints.size - 1 else i - 1] // previous point, wrapping around to the last one

        val dx: Float
        val dy: Float
        if (i > 0) {
            // The tangent is half the span between neighbours, scaled by alpha. For
            // (0,0),(10,10),(20,0) with alpha 1/3, the first segment gets controls (1.67,1.67) and
            // (6.67,10).
            dx = (p2.x - pBefore.x) / 2.0f
            dy = (p2.y - pBefore.y) / 2.0f
        } else {
            dx = (p2.x - p1.x) / 2.0f
            dy = (p2.y - p1.y) / 2.0f
        }

        val controlPoint1 = PointF(p1.x + dx * alpha, p1.y + dy * alpha)

        // check bounds
        if (bottomClamp != null && controlPoint1.y > bottomClamp) {
            lineTo(p2.x, p2.y)
            continue
        } else if (topClamp != null && controlPoint1.y < topClamp) {
            lineTo(p2.x, p2.y)
            continue
        }

        val pAfter = interpolationPoints[(i + 2) % interpolationPoints.size]
        val dx2: Float
        val dy2: Float
        if (i < interpolationPoints.size - 2) {
            dx2 = (pAfter.x - p1.x) / 2.0f
            dy2 = (pAfter.y - p1.y) / 2.0f
        } else {
            dx2 = (p2.x - p1.x) / 2.0f
            dy2 = (p2.y - p1.y) / 2.0f
        }

        val controlPoint2 = PointF(p2.x - dx2 * alpha, p2.y - dy2 * alpha)

        // check bounds
        if (bottomClamp != null && controlPoint2.y > bottomClamp) {
            lineTo(p2.x, p2.y)
            continue
        } else if (topClamp != null && controlPoint2.y < topClamp) {
            lineTo(p2.x, p2.y)
            continue
        }

        cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, p2.x, p2.y)
    }
}
