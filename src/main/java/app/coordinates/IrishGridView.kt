/*
 * Provides an entry row for Irish Grid references made of a grid square letter, an easting and a
 * northing. isCoordinateValid and projectCoordinate both split a space-joined string into these
 * three parts, zero-pad the numbers to eastingNorthingLength and pass them to
 * GridConverter.fromIrishGrid. projectCoordinate then transforms the result to WGS 84.
 * showCoordinate works the other way: it splits a typed or pasted reference and writes its parts
 * into the three fields as text or as hints.
 */
package app.coordinates

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.zendelix.navigation.R
import app.grids.GridConverter
import display.DensityUtils
import projection.Coordinate

class IrishGridView(context: Context) : CoordinateEntryRow(context) {

    private val coordinatePattern = "^(?![Ii])[a-zA-Z][\\s.,]{1,2}\\d{0,5}[\\s.,]{1,2}\\d{0,5}$".toRegex()

    init {
        setTitle("osigrid")
        addCoordinateViews(views)
    }

    /**
     * This property has no backing field, so each read creates new fields in the order letter,
     * spacer, easting, spacer, northing. showCoordinate relies on this order when it fills the
     * fields by index.
     */
    private val views: List<View>
        get() {
            val list = arrayListOf<View>()

            // The grid square letter
            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^(?![Ii])[a-zA-Z]$".toRegex(),
                        maxlength = 1,
                        placeHolder = "O",
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                        inputFilter = letterInputFilter,
                        listener = this@IrishGridView,
                    ))
                }
            )

            list.add(spacerView)

            // The easting within the grid square
            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^\\d*$".toRegex(),
                        maxlength = eastingNorthingLength,
                        placeHolder = "14146",
                        inputType = InputType.TYPE_CLASS_NUMBER,
                        listener = this@IrishGridView,
                    ))
                }
            )

            list.add(spacerView)

            // The northing within the grid square
            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^\\d*$".toRegex(),
                        maxlength = eastingNorthingLength,
                        placeHolder = "33755",
                        nextFieldOnReturn = false,
                        inputType = InputType.TYPE_CLASS_NUMBER,
                        listener = this@IrishGridView,
                    ))
                }
            )

            return list
        }

    /**
     * Splits on single spaces only. "O 141 337" yields three parts, while "O  141 337" yields an
     * empty middle part.
     */
    private fun String.splitCoordinate() = split(" ")

    // Returns true when the coordinate is invalid; an error message is shown in that case.
    override fun isCoordinateValid(coordinate: String): Boolean {
        val split = coordinate.splitCoordinate()

        when {
            // The list is checked for exactly three parts before any index is read.
            split.isEmpty() || split.size != 3 -> {
                showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                return true
            }

            // Catches empty parts left by doubled, leading or trailing spaces.
            split.isNotEmpty() && (split.any { it.isEmpty() }) -> {
                showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                return true
            }

            split.firstOrNull() == null -> {
                showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                return true
            }

            else -> {
                val  prefix = split.first()
                // Pads to five digits, so "141" becomes "00141". The padded string is what reaches
                // the converter; the int is used only for the range check.
                val easting = split.getOrNull(1)?.padStart(eastingNorthingLength, '0')
                val northing = split.lastOrNull()?.padStart(eastingNorthingLength, '0')
                // The also block returns early from isCoordinateValid when the value is null or
                // outside 0..100000. A non-numeric easting gets its own message.
                val eastingAsInt = easting?.toIntOrNull().also {
                    if (it == null) {
                        showErrorMessage(context.getString(R.string.coordinates_eastingnotzone))
                        return true
                    } else if (it !in 0..100000) {
                        showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                        return true
                    }
                }
                val northingAsInt = northing?.toIntOrNull().also {
                    if (it == null) {
                        showErrorMessage(context.getString(R.string.coordinates_northingnotzone))
                        return true
                    } else if (it !in 0..100000) {
                        showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                        return true
                    }
                }
                // The letter and padded numbers must also be accepted by fromIrishGrid, which
                // reports an unusable combination as null.
                if (GridConverter.fromIrishGrid(prefix, easting, northing) == null) {
                    showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                    return true
                }

                return false
            }
        }
    }

    /**
     * Returns null for any type other than this row's own. Otherwise it clears the error and
     * splits and pads the string the same way isCoordinateValid does.
     */
    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type)
            return null

        clearErrorMessage()

        val split = coordinate.splitCoordinate()

        val prefix = split.firstOrNull()
        val easting = split.getOrNull(1)?.padStart(eastingNorthingLength, '0')
        val northing = split.lastOrNull()?.padStart(eastingNorthingLength, '0')

        // The easting must parse before the northing is read, and any failing step yields null.
        // The padded strings, not the parsed ints, go to fromIrishGrid, and the result is
        // transformed from Irish Grid (EPSG:29903) to WGS 84 (EPSG:4326).
        return  easting?.toIntOrNull()?.let {
            northing?.toInt()?.let {
                GridConverter.fromIrishGrid(
                    prefix = prefix,
                    easting = easting,
                    northing = northing
                )?.let {
                    GridConverter.transform(
                        coordinate = it,
                        sourceProjection = "EPSG:29903",
                        targetProjection = "EPSG:4326"
                    )
                }
            }
        }
    }

    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {
        if (coordinate.matches(this.coordinatePattern)) {
            // The first separator found is used for the whole split. "O.141.337" gives three
            // fields, while "O.141 337" gives two and resets the views.
            val sep = "[\\s.,]".toRegex().find(coordinate)?.value ?: " "
            val fields = coordinate.split(sep)
            if (fields.size == 3) {
                when {
                    // Doubled separators, as in "O  141 337", leave an empty field, so the views
                    // are reset instead of filled.
                    fields.isNotEmpty() && (fields.any { it.isEmpty() }) -> {
                        resetCoordinateViews()
                        return
                    }

                    fields.last().toIntOrNull()?.let { it < 0 } == true -> {
                        resetCoordinateViews()
                        return
                    }

                    fields.getOrNull(1)?.toIntOrNull()?.let { it < 0 } == true -> {
                        resetCoordinateViews()
                        return
                    }
                    else -> {
                        // Only CoordinateEditText children advance i, so spacers are skipped and
                        // fields[0..2] fill the letter, easting and northing fields in order,
                        // without padding.
                        coordinateViewFirst?.let {
                            var i = 0
                            for (k in 0 until it.childCount) {
                                val coordinateView = it.getChildAt(k)
                                if (coordinateView is CoordinateEditText) {
                                    if (showAsHint) {
                                        coordinateView.hint = fields[i]
                                    } else {
                                        coordinateView.setText(
                                            fields[i],
                                            TextView.BufferType.EDITABLE
                                        )
                                    }
                                    i++
                                }
                            }
                        }
                        setExpanded(true)
                    }
                }
            } else {
                resetCoordinateViews()
            }
        } else if (!showAsHint) {
            Toast.makeText(
                context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT
            ).apply {
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 90f))
                show()
            }
        }
    }

    /**
     * The five-digit width is used both as the max length of the easting and northing fields and
     * as the zero-padding width.
     */
    companion object {
        @JvmStatic
        val eastingNorthingLength = 5
    }
}
