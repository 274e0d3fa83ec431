package core

import android.content.Context
import com.zendelix.navigation.R

/** The eight compass directions, clockwise from north, each covering 45 degrees. */
enum class CompassDirection(private val labelRes: Int) {
    NORTH(R.string.compass_direction_n),
    NORTH_EAST(R.string.compass_direction_ne),
    EAST(R.string.compass_direction_e),
    SOUTH_EAST(R.string.compass_direction_se),
    SOUTH(R.string.compass_direction_s),
    SOUTH_WEST(R.string.compass_direction_sw),
    WEST(R.string.compass_direction_w),
    NORTH_WEST(R.string.compass_direction_nw);

    /** The short label of the direction, e.g. "N" or "SE". */
    fun getLabel(context: Context): String = context.getString(labelRes)

    companion object {

        /** The direction a bearing points to; any number of degrees, negative ones included. */
        @JvmStatic
        fun fromDegrees(degrees: Int): CompassDirection {
            val normalized = ((degrees % 360) + 360) % 360
            return values()[((normalized + 22) / 45) % 8]
        }
    }
}
