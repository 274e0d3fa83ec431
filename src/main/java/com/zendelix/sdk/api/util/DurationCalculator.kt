/*
 * Estimates travel time along a path of locations from a category's gradient-to-velocity table.
 * calculateDuration parses the table text into GradientVelocityTuple points and turns the
 * locations into cumulative-distance ElevationDistanceTuple entries. getVActivityFunction builds
 * linear pieces from the points. Each step's velocity then comes from vActivityOf, and the step's
 * sloped length divided by that velocity is added to the total.
 */
package com.zendelix.sdk.api.util

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import kotlin.math.sqrt

/**
 * Estimates routing durations from the elevation profile of a segment and the
 * gradient/velocity function of a routing category.
 */
class DurationCalculator {

    companion object {

        /**
         * Builds one line v = a*g + b through each adjacent pair of points; for example (-0.1,
         * 2.0) and (0.1, 4.0) give a = 10 and b = 3, so gradient 0 maps to 3.0. A single point
         * yields an empty list, and points must be in ascending gradient order for the intervals
         * to be meaningful.
         */
        private fun getVActivityFunction(gvFunction: List<GradientVelocityTuple>): List<VelocityActivity> {
            val vActivityFunction = mutableListOf<VelocityActivity>()
            gvFunction.forEachIndexed { index: Int, currentVector: GradientVelocityTuple ->
                if (index < gvFunction.size - 1) {
                    val nextVector = gvFunction[index + 1]
                    val deltaGradientInterval = nextVector.gradient - currentVector.gradient
                    val a = (nextVector.velocity - currentVector.velocity) / deltaGradientInterval
                    val b =
                        (nextVector.gradient * currentVector.velocity - currentVector.gradient * nextVector.velocity) / deltaGradientInterval
                    vActivityFunction.add(
                        VelocityActivity(
                            currentGradient = currentVector.gradient,
                            nextGradient = nextVector.gradient,
                            a = a,
                            b = b,
                        )
                    )
                }
            }
            return vActivityFunction
        }

        /**
         * deltaI is a gradient. The first half-open interval [currentGradient, nextGradient) that
         * contains it wins. Outside every interval, the first point's velocity is used below the
         * table and the last point's velocity otherwise, including a gradient equal to the final
         * gradient. gvFunction must be non-empty.
         */
        private fun vActivityOf(
            deltaI: Double,
            vActivityFunction: List<VelocityActivity>,
            gvFunction: List<GradientVelocityTuple>
        ): Double {
            vActivityFunction.forEach { v: VelocityActivity ->
                if (v.currentGradient <= deltaI && deltaI < v.nextGradient) {
                    return deltaI * v.a + v.b
                }
            }
            return if (deltaI < gvFunction[0].gradient) gvFunction[0].velocity else gvFunction[gvFunction.size - 1].velocity
        }

        /**
         * Returns a routing duration estimate, in seconds.
         * @param segmentLocations list of [ApiLocation]
         * @param routingCategoryTree the profile for [ApiLocation]
         * @return routing duration, in seconds
         *
         * @exclude
         */
        @JvmStatic
        fun calculateDuration(
            segmentLocations: List<ApiLocation>,
            routingCategoryTree: CategoryTree?,
        ): Double {
            // Format: [[gradient, velocity in km/h], ...]
            val gvFunction = routingCategoryTree?.routing?.gvFunction
            // A single location also totals 0.0, because the summing loop skips index 0.
            if (gvFunction == null || segmentLocations.isEmpty()) {
                return 0.0
            }

            // Transform [[gradient, velocity], ...] into list of GradientVelocityTuple
            val parsedGvFunction = gvFunction.split("], [")
                .mapNotNull {
                    // Strip remaining brackets and dollar signs
                    val sanitizedTuple = it.replace("""[$\[\]]""".toRegex(), "")
                    // Each chunk must read "gradient, velocity" with exactly one space after the
                    // comma. For example "[[-0.1, 7.2], [0.1, 14.4]]" splits into "[[-0.1, 7.2"
                    // and "0.1, 14.4]]", and both clean to valid pairs. Malformed or non-numeric
                    // chunks are dropped silently.
                    val splitTuple = sanitizedTuple.split(", ")
                    when {
                        splitTuple.size != 2 -> null
                        else -> {
                            val gradient = splitTuple[0].toDoubleOrNull() ?: return@mapNotNull null
                            val velocity = splitTuple[1].toDoubleOrNull() ?: return@mapNotNull null
                            // Dividing by 3.6 converts km/h to m/s, so 7.2 becomes 2.0.
                            GradientVelocityTuple(gradient, velocity / 3.6)
                        }
                    }
                }

            if (parsedGvFunction.isEmpty()) {
                return 0.0
            }

            // Transform list of ApiLocation into ElevationDistanceTuple
            val elevationDistanceTuples = mutableListOf<ElevationDistanceTuple>()
            var totalDistance = 0.0
            segmentLocations.forEachIndexed { index, location ->
                val elevation = location.altitude
                if (index > 0) {
                    // Each tuple holds distance from the first location, not the length of its own
                    // step.
                    totalDistance += location.distanceTo(segmentLocations[index - 1])
                }
                elevationDistanceTuples += ElevationDistanceTuple(
                    elevation = elevation,
                    distance = totalDistance,
                )
            }

            // Precalc the ai and bi of the vActivity function
            val vActivityFunction = getVActivityFunction(parsedGvFunction)

            // now loop the elevationDistanceTuples to calculate the duration
            var duration = 0.0
            elevationDistanceTuples.forEachIndexed { index, (elevation, distance) ->
                if (index == 0) {
                    return@forEachIndexed
                }

                val deltaX = distance - elevationDistanceTuples[index - 1].distance
                // Consecutive locations at the same spot give zero step length, and skipping them
                // avoids dividing by zero for the gradient.
                if (deltaX <= 0.0) {
                    return@forEachIndexed
                }

                val previousElevation = elevationDistanceTuples[index - 1].elevation
                // A missing or NaN elevation at either end makes the step count as flat.
                val deltaY = (if (elevation != null && previousElevation != null) elevation - previousElevation else 0.0)
                    .let { if (it.isNaN()) 0.0 else it }
                val gradient = deltaY / deltaX
                val vActivity = vActivityOf(gradient, vActivityFunction, parsedGvFunction)
                val distanceFraction = sqrt(deltaX * deltaX + deltaY * deltaY)
                // With the table above, deltaX 100 and deltaY 10 give gradient 0.1. That lies
                // outside [-0.1, 0.1), so the velocity is 4.0 m/s and the step adds sqrt(10100) /
                // 4, about 25.1 seconds.
                duration += distanceFraction / vActivity
            }

            return duration
        }
    }
}
