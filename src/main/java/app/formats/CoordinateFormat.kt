package app.formats

/** The ways a position can be written out. */
enum class CoordinateFormat {
    /** Decimal degrees, e.g. "47.26912, 11.39313". */
    DECIMAL,

    /** Degrees, minutes and seconds, e.g. "47°16'08.8\" N 11°23'35.3\" E". */
    GEOGRAPHIC,

    /** UTM zone, band, easting and northing, e.g. "32T 681234 5237123". */
    UTM,
    BRITISH_GRID,
    IRISH_GRID,
    SWISS_LV95
}
