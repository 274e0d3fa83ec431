package util

/**
 * The colour as six hex digits "RRGGBB" (upper case, no '#', alpha dropped), e.g. 0xFF1A2B3C gives "1A2B3C".
 */
fun Int.toRgbHexColor(): String = String.format("%06X", this and 0xFFFFFF)
