/*
 * Extension properties turning Int or Double values into liter Volume values.
 */
package units

import androidx.health.connect.client.units.Volume

val Double.liters: Volume
    get() = Volume.liters(this)

val Int.liters: Volume
    get() = toDouble().liters
