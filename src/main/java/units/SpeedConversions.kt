/*
 * Extension properties turning Int or Double values into meters-per-second Velocity.
 */
package units

import androidx.health.connect.client.units.Velocity

val Double.metersPerSecond: Velocity
    get() = Velocity.metersPerSecond(this)

val Int.metersPerSecond: Velocity
    get() = toDouble().metersPerSecond
