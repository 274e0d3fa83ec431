package app.overlay

/** One reading of the device compass: azimuth in degrees (0 = north), pitch and roll in degrees, sensor accuracy. */
data class CompassReading(val azimuth: Int, val pitch: Float, val roll: Float, val headingAccuracy: Int)
