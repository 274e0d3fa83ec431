/*
 * Provides an entry row for coordinates in degrees, minutes and seconds with a seconds fraction,
 * laid out over two lines of text fields, labels and hemisphere radio groups. Construction sets
 * the DMS title and builds both lines, and the inherited row then drives validation, projection
 * and display through the overridden methods. isCoordinateValid and projectCoordinate both read a
 * coordinate as ten ordered parts: latitude degrees, minutes, seconds, seconds fraction and N/S
 * label, then the same five parts for longitude. showCoordinate walks the same views in layout
 * order to fill them from a string.
 */
package app.coordinates

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import app.grids.GridConverter
import core.CompassDirection
import display.DensityUtils
import projection.Coordinate
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs

/**
 * Layout to input degree minutes and seconds coordinates.
 *
 */
class DmsCoordinateView(context: Context) : CoordinateEntryRow(context) {
    /**
     * Checked by showCoordinate before any field is filled. A string that does not match produces
     * a toast and leaves the fields untouched.
     */
    @JvmField
    val validPattern = Regex("")

    /**
     * Runs once at construction. The order of fields built here is the order in which
     * showCoordinate later hands out tokens.
     */
    init {
        setTitle(CoordinatesItem.Type.DMS)
        addCoordinateViews(
            getFirstLineViews(),
            getSecondLineViews()
        )
    }

    /**
     * Latitude line: degrees, minutes, whole seconds and seconds-fraction fields, each limited to
     * two characters and separated by labels, then an N/S radio group and a trailing comma label.
     * The placeholders together read as an example such as 47, 33, 48.91.
     */
    private fun getFirstLineViews(): List<View> =
        ArrayList<View>().apply {
            // First row
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "47",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView(""))
            add(spacerView)
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "33",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView("'"))
            add(spacerView)
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "48",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView("."))
            add(spacerView)
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "91",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView("\""))
            add(spacerView)
            // These buttons carry the localized north and south labels. projectCoordinate compares
            // the fifth part with the south label to decide the sign of the latitude.
            add(
                createRadioGroup(
                    listOf(
                        CompassDirection.NORTH.getLabel(context),
                        CompassDirection.SOUTH.getLabel(context)
                    )
                )
            )

            // Comma
            add(createLabelView(",", true))
        }

    /**
     * Longitude line mirroring the first. The degrees field allows three characters so that values
     * up to 180 fit, and there is no trailing comma.
     */
    private fun getSecondLineViews(): List<View> =
        ArrayList<View>().apply {
            // Second row
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 3,
                        placeHolder = "10",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView(""))
            add(spacerView)
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "12",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView("'"))
            add(spacerView)
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "36",
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView("."))
            add(spacerView)
            add(
                CoordinateEditText(context, this@DmsCoordinateView).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = Regex(""),
                        maxlength = 2,
                        placeHolder = "32",
                        nextFieldOnReturn = false,
                        listener = this@DmsCoordinateView
                    ))
                }
            )
            add(spacerView)
            add(createLabelView("\""))
            add(spacerView)
            // East and west labels. projectCoordinate negates the longitude degrees when the tenth
            // part equals the west label.
            add(
                createRadioGroup(
                    listOf(
                        CompassDirection.EAST.getLabel(context),
                        CompassDirection.WEST.getLabel(context)
                    )
                )
            )
        }

    /**
     * Produces the token list that both validation and projection index by position, up to
     * position 9.
     */
    private fun splitCoordinate(coordinate: String): List<String> {
        return coordinate
            .split(*charArrayOf())
            .map { it.replace("".toRegex(), "") }
    }

    /**
     * Returns true when a problem was found and an error message has been shown, and false only
     * after every check passes. The input must split into exactly ten parts, otherwise the generic
     * invalid-coordinate message appears. The checks run in a fixed order and stop at the first
     * failure: missing latitude degrees, missing longitude degrees, latitude outside -90..90,
     * longitude outside -180..180, either minutes value outside 0..60, then either seconds value
     * outside 0..60.
     */
    override fun isCoordinateValid(coordinate: String): Boolean? {
        val parts = splitCoordinate(coordinate)
        // padStart to length 1 turns an empty part into "0" so the range checks can parse it. For
        // that reason the emptiness checks below look at the unpadded parts.
        val numbers = parts.map { it.padStart(1, '0') }

        if (numbers.isNotEmpty() && numbers.count() == 10) {
            if (parts[0].isEmpty()) {
                showErrorMessage(context.getString(R.string.coordinates_entlatitude))
                return true
            }
            if (parts[5].isEmpty()) {
                showErrorMessage(context.getString(R.string.coordinates_entlongitude))
                return true
            }

            // Limits of latitude
            val latitude = numbers[0].toDouble()
            if (!(-90.0..90.0).contains(latitude)) {
                showErrorMessage(context.getString(R.string.coordinates_invalidlatitude))
                return true
            }

            // Limits of longitude
            val longitude = numbers[5].toDouble()
            if (!(-180.0..180.0).contains(longitude)) {
                showErrorMessage(context.getString(R.string.coordinates_invalidlongitude))
                return true
            }

            // Minutes shouldn't be greater than 60
            if (numbers[1].toDouble() !in 0.0..60.0 || numbers[6].toDouble() !in 0.0..60.0) {
                showErrorMessage(context.getString(R.string.coordinates_mins_zerotosixty))
                return true
            }
            // Seconds shouldn't be greater than 60
            if (numbers[2].toDouble() !in 0.0..60.0 || numbers[7].toDouble() !in 0.0..60.0) {
                showErrorMessage(context.getString(R.string.coordinates_secs_zerotosixty))
                return true
            }
        } else {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }
        // Validation successful
        return false
    }

    /**
     * Returns null without clearing the error message when the requested type is not this row's
     * type. Otherwise it builds two three-element lists of signed degrees, minutes, and seconds
     * with fraction, and hands them to GridConverter.fromDms. Input with fewer than ten parts
     * makes the indexing fail, so the coordinate is expected to have passed isCoordinateValid.
     */
    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type) return null
        clearErrorMessage()

        val numbers = splitCoordinate(coordinate)
            .map { it.padStart(1, '0') }

        val lat = arrayListOf<Double>()
        val lon = arrayListOf<Double>()

        // Latitude calculation from DMS format to decimal notation
        if (numbers[4] == CompassDirection.SOUTH.getLabel(context)) { // If S direction
            lat.add(-abs(numbers[0].toDouble()))
        } else { // If N direction
            lat.add(abs(numbers[0].toDouble()))
        }

        lat.add(numbers[1].toDouble())
        // Whole seconds and fraction are joined as a decimal, so 48 and 91 become 48.91. Parts 47,
        // 33, 48, 91, N therefore give [47.0, 33.0, 48.91].
        lat.add("${numbers[2]}.${numbers[3]}".toDouble())

        // Longitude calculation from DMS format to decimal notation
        if (numbers[9] == CompassDirection.WEST.getLabel(context)) { // If W direction
            lon.add(-abs(numbers[5].toDouble()))
        } else { // If E direction
            lon.add(abs(numbers[5].toDouble()))
        }

        lon.add(numbers[6].toDouble())
        lon.add("${numbers[7]}.${numbers[8]}".toDouble())

        return GridConverter.fromDms(lat, lon)
    }

    /**
     * Fills both lines from one string, using one token per edit text or radio group in layout
     * order. With showAsHint the tokens become hints and the existing text stays, otherwise they
     * replace the text.
     */
    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {
        if (validPattern.matches(coordinate)) {
            val coordNumbers = coordinate.replaceFirst("".toRegex(), " ").split(*charArrayOf())
            // A single counter runs across both lines, so tokens for the second line start where
            // the first line stopped.
            var i = 0

            coordinateViewFirst?.let { viewGroup ->
                for (index in 0 until viewGroup.childCount) {
                    val view = viewGroup.getChildAt(index)
                    if (view is CoordinateEditText) {
                        if (showAsHint) view.hint = coordNumbers[i] else view
                            .setText(coordNumbers[i], TextView.BufferType.EDITABLE)
                    } else if (view is RadioGroup) {
                        // A button is checked only when its text equals the token upper-cased with
                        // the root locale, so a lowercase token can still select an upper-case
                        // label. Every other button in the group is unchecked.
                        for (counter in 0 until view.childCount) {
                            (view.getChildAt(counter) as RadioButton).isChecked =
                                (view.getChildAt(counter) as RadioButton).text ==
                                        coordNumbers[i].uppercase(Locale.ROOT)
                        }
                    } else continue

                    // Advanced only for views that received a token, because the continue above
                    // skips every other kind of view without consuming one.
                    i += 1
                }
            }

            coordinateViewSecond?.let { viewGroup ->
                for (index in 0 until viewGroup.childCount) {
                    val view = viewGroup.getChildAt(index)
                    if (view is CoordinateEditText) {
                        if (showAsHint) view.hint = coordNumbers[i] else view
                            .setText(coordNumbers[i], TextView.BufferType.EDITABLE)
                    } else if (view is RadioGroup) {
                        for (counter in 0 until view.childCount) {
                            (view.getChildAt(counter) as RadioButton).isChecked =
                                (view.getChildAt(counter) as RadioButton).text ==
                                        coordNumbers[i].uppercase(Locale.ROOT)
                        }
                    } else continue

                    i += 1
                }
            }
        } else {
            // An unmatched string shows a short toast near the bottom of the screen, lifted by 90
            // dp converted to pixels, and leaves every field unchanged.
            val toast = Toast.makeText(context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 90f))
            toast.show()
        }
    }
}
