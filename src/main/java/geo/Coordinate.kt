package geo

/**
 * A WGS84 position produced by projecting a typed-in coordinate (grid, DMS, decimal, ...).
 * The constructor takes longitude first, then latitude.
 */
data class Coordinate(val longitude: Double, val latitude: Double)
