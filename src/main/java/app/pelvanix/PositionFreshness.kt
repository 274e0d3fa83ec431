/*
 * Grades the age of a position, in seconds, into four levels and maps each level to a color
 * resource.
 */
package app.pelvanix

import de.alpstein.alpregio.HistorischesWeserbergland.R

enum class PositionFreshness {

    /**
     * Up to 90 seconds
     */
    FRESH,

    /**
     * Up to five minutes
     */
    RECENT,

    /**
     * Five minutes to one day (86400 seconds == 24 hours)
     */
    STALE,

    /**
     * > one day
     */
    OLD;

    val colorResId: Int
        get() = when (this) {
            FRESH -> R.color.oa_map_position_color
            RECENT -> R.color.oa_orange
            STALE -> R.color.oa_red_delete
            OLD -> R.color.oa_gray_9f
        }

    companion object {

        private const val MINUTE = 60L
        private const val DAY = MINUTE * 60L * 24L

        /**
         * Works like classifyAge, but FRESH extends up to interval. With interval 60, an age of 60
         * is FRESH, 200 is RECENT, 400 is STALE and 86401 is OLD; negative ages are OLD.
         */
        fun classifyByInterval(age: Long, interval: Long): PositionFreshness {
            return when {
                0 <= age && age <= interval -> FRESH
                interval <= age && age <= (interval + 5 * 60) -> RECENT
                (interval + 5 * 60) <= age && age < DAY + 1 -> STALE
                else -> OLD
            }
        }

        @JvmStatic
        fun classifyAge(age: Long): PositionFreshness = when {
            // Overlapping bounds resolve to the first match, so 90 is FRESH and 300 is RECENT;
            // negative ages fall through to OLD.
            0 <= age && age < 3 * 30 + 1 -> FRESH
            3 * 30 <= age && age < 5 * MINUTE + 1 -> RECENT
            5 * MINUTE <= age && age < DAY + 1 -> STALE
            else -> OLD
        }
    }
}
