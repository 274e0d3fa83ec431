/*
 * Builds a UTM entry row of three edit fields for zone, easting and northing, and checks, projects
 * and fills in UTM strings. The init block sets the title and adds the fields from getViews, and
 * showCoordinate fills them in that same order: zone, easting, northing. A string is expected as
 * three space-separated parts. isCoordinateValid shows the message for the first check that fails,
 * and projectCoordinate turns easting and northing in the zone's CRS into a WGS 84 coordinate.
 */
package app.coordinates

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Toast

import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem

import app.grids.GridConverter
import display.DensityUtils
import projection.Coordinate

class UtmInputView constructor(context: Context) : CoordinateEntryRow(context) {

    // Zone, easting and northing separated by whitespace
    val utmPattern = Regex("^([1-9]?[0-9]?[A-HJ-NP-Za-hj-np-z])\\s*(\\d{1,7})\\s+(\\d{1,7})$")

    // ------------------------------------------------------------------------
    // region Initialization

    init {
        setTitle(CoordinatesItem.Type.UTM)
        addCoordinateViews(getViews())
    }

    private fun getViews(): List<View> {
        val views: MutableList<View> = ArrayList()

        views.add(CoordinateEditText(context, this).apply {
            setConfiguration(CoordinateEditText.Configuration(
                    Regex("^[1-9]?[0-9]?[A-HJ-NP-Za-hj-np-z]?$"),
                    3,
                    "32T",
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    inputFilter = letterOrDigitInputFilter,
                    listener = this@UtmInputView
            ))
        })

        views.add(spacerView)

        // Easting and northing fields accept only digits, and the empty string also matches.
        views.add(CoordinateEditText(context, this).apply {
            setConfiguration(CoordinateEditText.Configuration(
                    Regex("^\\d*$"),
                    7,
                    "591025",
                    listener = this@UtmInputView
            ))
        })

        views.add(spacerView)

        views.add(CoordinateEditText(context, this).apply {
            setConfiguration(CoordinateEditText.Configuration(
                    Regex("^\\d*$"),
                    7,
                    "5267506",
                    nextFieldOnReturn = false,
                    listener = this@UtmInputView
            ))
        })
        return views
    }

    // endregion
    // ------------------------------------------------------------------------
    // region Coordinate validation / transformation

    private fun splitCoordinate(coordinate: String): List<String>{
        // Splits on a single space only, so two spaces in a row yield an empty part and the part
        // count no longer equals three.
        return coordinate.split(" ")
    }

    /**
     * Returns true after showing the message for the first failed check and false when every check
     * passes. Example: "32T 591025 5267506" splits into three parts, the zone yields 32 and T,
     * both numbers parse, and utmPattern matches, so the result is false.
     */
    override fun isCoordinateValid(coordinate: String): Boolean? {
        val coordinateParts = splitCoordinate(coordinate)

        if (coordinateParts.isEmpty() || coordinateParts.size != 3) {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        val zone = coordinateParts[0]
        if (zone.isEmpty()) {
            showErrorMessage(context.getString(R.string.coordinates_entutm_zone))
            return true
        }

        // This zone check is stricter than utmPattern: it needs at least one digit and an
        // uppercase letter, so "T" or "32t" stops here.
        Regex("^(\\d+)([A-Z])$").find(zone)?.destructured?.let { (zoneNumber, zoneLetter) ->
            if (zoneNumber.toIntOrNull() == null || zoneLetter.isEmpty()) {
                showErrorMessage(context.getString(R.string.coordinates_invalidutm))
                return true
            }
        } ?: run {
            showErrorMessage(context.getString(R.string.coordinates_invalidutm))
            return true
        }

        // toIntOrNull gives null for non-digits and for values beyond Int range; only that null
        // case matters, and the parsed value is dropped.
        coordinateParts[1].toIntOrNull() ?: run {
            showErrorMessage(context.getString(R.string.coordinates_eastingnotzone))
            return true
        }

        coordinateParts[2].toIntOrNull() ?: run {
            showErrorMessage(context.getString(R.string.coordinates_northingnotzone))
            return true
        }

        if (!utmPattern.matches(coordinate)) {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        return false
    }

    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {
        // Returns null for any other type, so only a row whose type matches projects the string.
        if (this.type != type) return null

        clearErrorMessage()

        // Indexing parts 0 to 2 assumes the three-part form that isCoordinateValid checks.
        val coordinateParts = splitCoordinate(coordinate)

        val zone = GridConverter.toPoint(
                coordinateParts[1],
                coordinateParts[2]
        )
        // Transforms from the CRS derived from the zone string to EPSG:4326, the WGS 84
        // latitude/longitude system.
        return GridConverter.transform(
                zone,
                GridConverter.utmZoneToCrs(coordinateParts[0]),
                "EPSG:4326"
        )
    }

    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {
        // An invalid string only raises a short toast 90 dp above the bottom, whether or not
        // showAsHint is set.
        if (!utmPattern.matches(coordinate)) {
            Toast.makeText(
                    context,
                    R.string.coordinates_invalidcoordinate,
                    Toast.LENGTH_SHORT
            ).apply {
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 90f))
            }.show()
            return
        }

        // drop(1) removes the whole-match group and leaves zone, easting and northing. Since
        // whitespace after the zone is optional, "32T591025 5267506" also gives 32T, 591025,
        // 5267506.
        val cf = utmPattern.matchEntire(coordinate)!!.groupValues.drop(1)
        coordinateViewFirst?.also { viewGroup ->
            var j = 0
            // j counts only CoordinateEditText children, so other children are skipped, and the
            // first edit field gets the zone, the second the easting and the third the northing.
            for (i in 0 until viewGroup.childCount) {
                val textView = viewGroup.getChildAt(i)
                if (textView is CoordinateEditText) {
                    // As a hint the value appears only as placeholder text; otherwise it becomes
                    // editable field content.
                    if (showAsHint) {
                        textView.hint = cf[j]
                    } else {
                        textView.setText(cf[j], android.widget.TextView.BufferType.EDITABLE)
                    }
                    j += 1
                }
            }
        }
    }

    // endregion

}
