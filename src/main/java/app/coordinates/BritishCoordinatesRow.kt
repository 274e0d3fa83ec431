/*
 * Lets the user enter a British grid reference as a letter zone, an easting and a northing in
 * three text fields, and turns it into a WGS 84 coordinate. showCoordinate takes a whole string,
 * such as pasted text, and checks it against regexValidator. It then splits the string on its
 * first separator and fills the three fields as text or as hints. isCoordinateValid and
 * projectCoordinate both take a space-separated "zone east north" string, pad the numbers to
 * padLength digits and hand them to GridConverter. projectCoordinate then transforms the grid
 * result. The views getter builds the fields that the init block registers.
 */
package app.coordinates

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.grids.GridConverter
import projection.Coordinate
import display.DensityUtils
import com.zendelix.navigation.R

class BritishCoordinatesRow(context: Context) : CoordinateEntryRow(context) {

    /**
     * Digit count for easting and northing, matching the 5-character limit of those two fields;
     * shorter numbers are left-padded with zeros before parsing.
     */
    private val padLength = 5
    /**
     * Accepts a zone starting with N, S, H, O, T, J or X in either case, plus up to two more
     * letters. Then come two digit groups of at most five digits, each preceded by one or two
     * spaces, commas or dots. For example "SX 47113 46184" matches. Empty digit groups also match
     * and are rejected later.
     */
    private val regexValidator =
        Regex("""^[NSHOTJXnshotjx][a-zA-Z]{0,2}?[\s,.]{1,2}\d{0,5}[\s,.]{1,2}\d{0,5}$""")

    init {
        setTitle("british")

        // The three edit texts come in the order zone, easting, northing, the same order as the
        // parts of a split coordinate string.
        this.addCoordinateViews(views)
    }

    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {
        if (regexValidator.matches(coordinate)) {
            val regex = Regex("[\\s.,]")

            // Use the found separator.
            val separator = (regex.find(coordinate)?.value ?: " ")

            // Only the first separator character found is used, so doubled separators produce
            // empty parts. For example "SX  47113  46184" gives five parts, fails the size check
            // and resets the fields.
            val coordinates = coordinate.split(separator)
            if (coordinates.size == 3 && coordinates.all { it.isNotEmpty() }) {

                // north is read from the last part and east from the middle one; a part that is
                // not a plain integer yields null, which is still accepted here.
                val north = coordinates.last().toIntOrNull()
                val east = coordinates.getOrNull(1)?.toIntOrNull()
                if ((north == null || north >= 0) && (east == null || east >= 0)) {
                    // index counts only CoordinateEditText children, so spacer views are skipped
                    // and the parts are placed in order. With showAsHint the parts become hints
                    // and any typed text is left as it is.
                    var index = 0
                    coordinateViewFirst?.let { content ->
                        for (i in 0 until content.childCount) {
                            val view = content.getChildAt(i)
                            if (view is CoordinateEditText) {
                                if (showAsHint) {
                                    view.hint = coordinates[index]
                                } else {
                                    view.setText(coordinates[index], TextView.BufferType.EDITABLE)
                                }
                                index++
                            }
                        }
                    }
                    return
                }
            }
            // Reached when the string matched the pattern but did not split into three non-empty
            // parts, or a number was negative.
            resetCoordinateViews()
        } else if (!showAsHint) {
            val toast = Toast.makeText(
                context,
                R.string.coordinates_invalidcoordinate,
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 90f))
            toast.show()
        }
    }

    /**
     * Returns true after showing an error message, and false only when the zone is non-empty, both
     * numbers parse and GridConverter accepts them. padStart does not change a number's value, but
     * it turns an empty part into zeros: "" becomes "00000" and counts as 0. So only non-digit
     * text makes east or north null.
     */
    override fun isCoordinateValid(coordinate: String): Boolean {
        val coordinates = splitCoordinate(coordinate)
        // splitCoordinate splits on single spaces, so anything other than exactly three parts,
        // such as "SX 471" or a doubled space, is reported as invalid.
        if (coordinates.isNotEmpty() && coordinates.size == 3) {

            // Zone.
            val zone = coordinates[0]
            if (zone.isEmpty()) {
                showErrorMessage(context.getString(R.string.coordinates_enterzone))
                return true
            }

            val east = coordinates[1].padStart(padLength, '0').toIntOrNull()
            val north = coordinates[2].padStart(padLength, '0').toIntOrNull()

            if (east == null) {
                showErrorMessage(context.getString(R.string.coordinates_eastingnotzone))
                return true
            }

            if (north == null) {
                showErrorMessage(context.getString(R.string.coordinates_northingnotzone))
                return true
            }

            // The parsed integers are passed on as strings, so leading zeros are dropped: easting
            // "04711" reaches the converter as "4711".
            val gridCoordinate = GridConverter.toCoordinate(
                zone,
                east.toString(),
                north.toString()
            )

            if (gridCoordinate == null) {
                showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                return true
            }

            return false
        } else {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }
    }

    /**
     * Works only for this row's own type and returns null for any other. Clearing the error
     * message first removes a stale message from isCoordinateValid. Expects the same three
     * space-separated parts.
     */
    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type) {
            return null
        } else {
            clearErrorMessage()
        }

        val coordinates = splitCoordinate(coordinate)
        val zone = coordinates[0]
        val east = coordinates[1].padStart(padLength, '0').takeIf { it.toIntOrNull() != null }
        val north = coordinates[2].padStart(padLength, '0').takeIf { it.toIntOrNull() != null }

        val gridCoordinate = GridConverter.toCoordinate(
            zone,
            east.toString(),
            north.toString()
        )
        // A grid coordinate that GridConverter accepts is transformed from British National Grid
        // (EPSG:27700) to WGS 84 latitude/longitude (EPSG:4326); a rejected one yields null.
        return gridCoordinate?.let {
            GridConverter.transform(
                it,
                "EPSG:27700",
                "EPSG:4326"
            )
        }
    }

    /**
     * Builds new field instances on every read, each reporting to this row. The zone field accepts
     * one letter from the same start set as regexValidator plus one optional letter.
     */
    private val views: List<View>
        get() {
            val views = mutableListOf<View>()

            // Zone
            views += CoordinateEditText(context, this).apply {
                setConfiguration(
                    CoordinateEditText.Configuration(
                        regex = Regex("""^[NSHOTJXnshotjx][a-zA-Z]?$"""),
                        maxlength = 2,
                        placeHolder = "SX",
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                        inputFilter = letterInputFilter,
                        listener = this@BritishCoordinatesRow
                    )
                )
            }

            // Padding
            views += spacerView

            // Easting
            views += CoordinateEditText(context, this).apply {
                setConfiguration(
                    CoordinateEditText.Configuration(
                        regex = Regex("""^\d*$"""),
                        maxlength = 5,
                        placeHolder = "47113",
                        listener = this@BritishCoordinatesRow
                    )
                )
            }

            // Padding
            views += spacerView

            // Northing
            views += CoordinateEditText(context, this).apply {
                // The northing is the last field, so its return key finishes input and hides the
                // keyboard instead of moving on.
                setConfiguration(
                    CoordinateEditText.Configuration(
                        regex = Regex("""^\d*$"""),
                        maxlength = 5,
                        placeHolder = "46184",
                        nextFieldOnReturn = false,
                        listener = this@BritishCoordinatesRow
                    )
                )
            }

            return views
        }

    /**
     * Splits on the space character only, whereas showCoordinate also accepts commas and dots.
     */
    fun splitCoordinate(coordinate: String): List<String> {
        return coordinate.split(" ")
    }
}
