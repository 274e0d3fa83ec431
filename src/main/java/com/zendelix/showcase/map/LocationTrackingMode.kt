/*
 * Models the map's location-follow modes and derives, for each mode, whether following is on, the
 * tint and icon resources for the toggle, and the mode reached by cycling.
 */
package com.zendelix.showcase.map

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import de.alpstein.alpregio.HistorischesWeserbergland.R

enum class LocationTrackingMode {
    NONE, FOLLOW, FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING
    ;

    val isEnabled: Boolean
        get() = this != NONE

    @get:ColorRes
    val colorRes: Int
        get() = when (this) {
            // 0 stands for no colour resource, so it is not an id that can be resolved.
            NONE -> 0
            FOLLOW, FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> R.color.oa_map_position_color
        }

    @get:DrawableRes
    val iconRes: Int
        get() = when (this) {
            // NONE falls through to else and shares the FOLLOW cross-hair icon.
            FOLLOW -> R.drawable.ic_map_cross_hair_32dp
            FOLLOW_WITH_BEARING -> R.drawable.ic_line_of_sight
            FOLLOW_WITH_HEADING -> R.drawable.ic_line_of_sight
            else -> R.drawable.ic_map_cross_hair_32dp
        }

    /**
     * Gives the same result as isEnabled for every constant.
     */
    val isActive: Boolean
        get() = when (this) {
            NONE -> false
            FOLLOW -> true
            FOLLOW_WITH_BEARING -> true
            FOLLOW_WITH_HEADING -> true
        }

    /**
     * Cycling runs NONE -> FOLLOW -> FOLLOW_WITH_BEARING -> FOLLOW. NONE and FOLLOW_WITH_HEADING
     * are never returned, so they are reached only by setting the mode directly.
     */
    fun next(): LocationTrackingMode = when (this) {
        NONE -> FOLLOW
        FOLLOW -> FOLLOW_WITH_BEARING
        FOLLOW_WITH_BEARING -> FOLLOW
        FOLLOW_WITH_HEADING -> FOLLOW
    }
}
