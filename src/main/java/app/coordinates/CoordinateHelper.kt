/*
 * Turns coordinate type identifiers into display labels and gathers grid-system renderings of a
 * location alongside other coordinate data. getTypeLabel maps a raw type and an optional title to
 * a string resource. buildCoordinateText and collectCoordinateItems both try the British, Swiss
 * and Irish grid conversions in that order and keep only those that return a value. The first
 * renders them as text lines and the second as items. The object holds no state, so its methods
 * can be called in any order.
 */
package app.coordinates

import android.content.Context
import android.location.Location
import app.extensions.toBritishGridCoordinates
import app.extensions.toIrishGridCoordinates
import app.extensions.toSwissGridCoordinates
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem

/**
 * Helper class for coordinates
 *
 */
object CoordinateHelper {

    /**
     * Picks a string resource by the raw type value and returns its localized text. For the OTHER
     * type, the title decides the label instead, so a title equal to the localized BNG
     * abbreviation yields the British national grid label. A null or unmatched title falls through
     * to the generic coordinates label, as does any type value not listed here.
     */
    fun getTypeLabel(context: Context, type: String, title: String? = null): String =
        context.getString(
            when (type) {
                CoordinatesItem.Type.DD.mRawValue ->
                    R.string.coordinates_decimaldegree

                CoordinatesItem.Type.DMS.mRawValue ->
                    R.string.coordinates_degreeminutesseconds

                CoordinatesItem.Type.UTM.mRawValue ->
                    R.string.coordinates_universaltransversemercator

                CoordinatesItem.Type.W3W.mRawValue ->
                    R.string.coordinates_whatthreewords

                // Titles are compared with strings resolved from the same context, so a title only
                // matches when it is in the language of the current resources.
                CoordinatesItem.Type.OTHER.mRawValue -> {
                    when (title) {
                        context.getString(R.string.coordinates_BNG_abbreviation), "" ->
                            R.string.coordinates_britishnationalgrid

                        context.getString(R.string.coordinates_swissgrid_abbreviation) ->
                            R.string.coordinates_swissnationalgrid

                        context.getString(R.string.coordinates_IG_abbreviation), "" ->
                            R.string.coordinates_irishgrid

                        else ->
                            com.zendelix.skyline.R.string.coordinates
                    }
                }

                "british" ->
                    R.string.coordinates_britishnationalgrid

                "swiss" ->
                    R.string.coordinates_swissnationalgrid

                "osigrid" ->
                    R.string.coordinates_irishnationalgrid

                else ->
                    com.zendelix.skyline.R.string.coordinates
            }
        )

    /**
     * Starts from the given text and adds one line per grid system that produces a result, each as
     * a newline followed by title and value. For example, if only the Swiss conversion returns a
     * value, the result is the input plus one extra line. If none do, the input comes back
     * unchanged.
     */
    fun buildCoordinateText(
        context: Context,
        coordinatesString: String,
        location: Location
    ): String {
        val sb = StringBuilder(coordinatesString)

        // Default coordinates
        location.toBritishGridCoordinates(context)?.let {
            sb.append("\n${it.title} ${it.value}")
        }

        // Swiss grid coordinates
        location.toSwissGridCoordinates(context)?.let {
            sb.append("\n${it.title} ${it.value}")
        }

        // Irish grid coordinates
        location.toIrishGridCoordinates(context)?.let {
            sb.append("\n${it.title} ${it.value}")
        }
        return sb.toString()
    }

    /**
     * Builds a fresh list with the point's grid conversions first, in British, Swiss, Irish order,
     * skipping any that return null. The supplied items are appended after them. A null
     * coordinateItems list adds nothing, so the result can be empty when no conversion applies.
     */
    fun collectCoordinateItems(
        context: Context,
        coordinateItems: List<CoordinatesItem>?,
        point: ApiLocation
    ): MutableList<CoordinatesItem> {
        val item = mutableListOf<CoordinatesItem>()

        // British national grid coordinates
        point.toBritishGridCoordinates()?.let {
            item.add(it)
        }

        // Swiss grid coordinates
        point.toSwissGridCoordinates(context)?.let {
            item.add(it)
        }

        // Irish grid coordinates
        point.toIrishGridCoordinates(context)?.let {
            item.add(it)
        }

        // Given coordinates
        coordinateItems?.let { item.addAll(it) }

        return item
    }

    fun splitCoordinate(coordinate: String): List<String> =
        coordinate
            .replace("", "")
            .replace("", "")
            .split(*charArrayOf())
}
