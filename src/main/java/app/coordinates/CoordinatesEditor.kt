/*
 * Provides the decimal-degree row of coordinate entry: latitude and longitude, each as an integer
 * field and a fraction field, with labels between them. The init block sets the title and hands
 * the fields built by getViews to the inherited row. isCoordinateValid, projectCoordinate and
 * showCoordinate all share parseParts, which strips whitespace and splits on the comma.
 * projectCoordinate indexes the fraction parts directly, so it expects input that has already
 * passed the checks in isCoordinateValid.
 */
package app.coordinates

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.forEach
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import projection.Coordinate
import display.DensityUtils

@SuppressLint("ViewConstructor")
class CoordinatesEditor(
    context: Context
) : CoordinateEntryRow(context) {

    /**
     * Whitespace is removed before matching here. The pattern needs a dot in both halves and
     * allows up to two latitude digits and three longitude digits, each with an optional sign. The
     * comma is optional in the pattern.
     */
    private val regexValidator = Regex("^([+-]?\\d{0,2})\\.(\\d*)\\s*,?\\s*([+-]?\\d{0,3})\\.(\\d*)$")

    private val padLength = 1

    init {
        setTitle(CoordinatesItem.Type.DD)
        addCoordinateViews(getViews())
    }

    /**
     * The order of the four edit fields fixes the order that showCoordinate fills: latitude
     * integer, latitude fraction, longitude integer, longitude fraction. Only the two integer
     * fields allow a sign. The labels ".", ",", "." sit between them, each with a spacerView on
     * both sides.
     */
    private fun getViews(): List<View> {
        val homeCoordinatesViews = ArrayList<View>()

        CoordinateEditText(
            context, this@CoordinatesEditor
        ).apply {
            setConfiguration(CoordinateEditText.Configuration(
                "^[-]?\\d{0,2}$".toRegex(),
                3,
                "47",
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED,
                listener = this@CoordinatesEditor
            ))
        }
            .also { homeCoordinatesViews.add(it) }

        homeCoordinatesViews.add(
            spacerView
        )

        homeCoordinatesViews.add(
            createLabelView(".")
        )

        homeCoordinatesViews.add(
            spacerView
        )

        CoordinateEditText(
            context, this@CoordinatesEditor
        ).apply {
            setConfiguration(CoordinateEditText.Configuration(
                "^\\d*$".toRegex(),
                7,
                "34173",
                listener = this@CoordinatesEditor
            ))
        }
            .also { homeCoordinatesViews.add(it) }

        homeCoordinatesViews.add(
            spacerView
        )

        homeCoordinatesViews.add(
            createLabelView(",")
        )

        homeCoordinatesViews.add(
            spacerView
        )

        CoordinateEditText(
            context, this@CoordinatesEditor
        ).apply {
            setConfiguration(CoordinateEditText.Configuration(
                "^[-]?\\d{0,3}$".toRegex(),
                4,
                "-10",
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED,
                listener = this@CoordinatesEditor
            ))
        }
            .also { homeCoordinatesViews.add(it) }

        homeCoordinatesViews.add(
            spacerView
        )

        homeCoordinatesViews.add(
            createLabelView(".")
        )

        homeCoordinatesViews.add(
            spacerView
        )

        CoordinateEditText(
            context, this@CoordinatesEditor
        ).apply {
            setConfiguration(CoordinateEditText.Configuration(
                "^\\d*$".toRegex(),
                7,
                "210091",
                false,
                listener = this@CoordinatesEditor
            ))
        }
            .also { homeCoordinatesViews.add(it) }

        return homeCoordinatesViews
    }

    /**
     * For example, "47.34173, -10.210091" gives ["47.34173", "-10.210091"]. Input without a comma
     * gives one element.
     */
    private fun parseParts(coordinate: String) = coordinate
        .filterNot {
            it.isWhitespace()
        }
        .split(",")

    // Shows an error message and returns true when the coordinate is not a valid decimal-degree pair.
    override fun isCoordinateValid(coordinate: String): Boolean {
        val parts = parseParts(coordinate)
        // A string with no comma, or with more than one comma, is rejected here, before any part
        // is indexed.
        if (parts.isEmpty() || parts.size != 2) {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }
        val latitude = parts[0].split(".")

        if (latitude[0].isEmpty()) {
            showErrorMessage(context.getString(R.string.coordinates_entlatitude))
            return true
        }

        val longitude = parts[1].split(".")

        if (longitude[0].isEmpty()) {
            showErrorMessage(context.getString(R.string.coordinates_entlongitude))
            return true
        }

        // A latitude "47" with no dot gives ["47"], so getOrElse supplies "" and padding turns it
        // into "47.0".
        val latitudeValue = "${latitude[0]}.${
            latitude.getOrElse(1) { "" }.padEnd(padLength, '0')
        }".toDouble()

        val longitudeValue = "${longitude[0]}.${
            longitude.getOrElse(1) { "" }.padEnd(padLength, '0')
        }".toDouble()

        // The range checks run before the pattern check, so an out-of-range value gets the more
        // specific message even if its format is also wrong.
        if (latitudeValue !in -90.0..90.0) {
            showErrorMessage(context.getString(R.string.coordinates_invalidlatitude))
            return true
        }

        if (longitudeValue !in -180.0..180.0) {
            showErrorMessage(context.getString(R.string.coordinates_invalidlongitude))
            return true
        }

        // This catches a missing dot or too many integer digits, such as "123.5". Those can still
        // pass the range checks, for example a longitude of "99" with no dot.
        if (!regexValidator.matches(coordinate.filterNot {
                it.isWhitespace()
            })) {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }
        return false
    }

    /**
     * Returns null when the requested type is not this row's type. Clearing the error only happens
     * for the matching type.
     */
    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {

        if (this.type != type) {
            return null
        }

        clearErrorMessage()

        val parts = parseParts(coordinate)

        // Reading [1] needs a dot in each part. For "-10.210091" this builds "-10.210091", and a
        // trailing "-10." becomes "-10.0".
        val latitude = "${parts[0].split(".")[0]}.${
            parts[0].split(
                "."
            )[1].padEnd(padLength, '0')
        }".toDouble()

        val longitude = "${parts[1].split(".")[0]}.${
            parts[1].split(
                "."
            )[1].padEnd(padLength, '0')
        }".toDouble()

        // Longitude is passed first and latitude second.
        return Coordinate(longitude, latitude)
    }

    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {

        // Matching here uses the raw string, so spaces are allowed only around the comma.
        if (regexValidator.matches(coordinate)) {
            // Flattening "47.34173,-10.210091" gives ["47", "34173", "-10", "210091"], one entry
            // per edit field in layout order.
            val parts = coordinate.filterNot {
                it.isWhitespace()
            }.split(",").flatMap {
                it.split(".")
            }
            coordinateViewFirst?.let {
                var index = 0
                // Only CoordinateEditText children advance index, so the labels and spacers are
                // skipped.
                it.forEach { child ->
                    if (child is CoordinateEditText) {
                        if (showAsHint) {
                            child.hint = parts[index]
                        } else {
                            // Keeps at most seven characters per field.
                            child.setText(parts[index].take(7), TextView.BufferType.EDITABLE)
                        }
                        index++
                    }
                }
            }
        } else {
            // Raised 90 dp above the bottom edge at horizontal centre.
            Toast.makeText(context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT)
                .apply {
                    setGravity(Gravity.BOTTOM.or(Gravity.CENTER_HORIZONTAL), 0, DensityUtils.dpToPx(context, 90f))
                }
                .show()
        }
    }
}
