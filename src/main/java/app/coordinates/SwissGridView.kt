/*
 * Provides an entry row for Swiss grid coordinates written as a 2' east value and a 1' north
 * value, each with two three-digit groups. The row shows these groups in four fields behind fixed
 * labels. isCoordinateValid and projectCoordinate remove whitespace and split the string around
 * the east and north labels and the apostrophes. They then pass the four groups to
 * GridConverter.fromSwissGrid, and projectCoordinate also transforms the result from Swiss LV95
 * (EPSG:2056) to WGS 84. showCoordinate parses a pasted coordinate and writes its four groups into
 * the fields as text or as hints.
 */
package app.coordinates

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.zendelix.navigation.R
import core.CompassDirection
import app.grids.GridConverter
import display.DensityUtils
import projection.Coordinate

class SwissGridView(context: Context) : CoordinateEntryRow(context) {

    /**
     * Matches "2'", up to three digits, an apostrophe and up to three digits. Then come one or two
     * separators, the letter O, separators, "1'", two digit groups split by an apostrophe,
     * separators and the letter N, case-insensitive. An example is "2'808'503 O 1'271'781 N".
     */
    private val coordinatePattern = "^2'\\d{0,3}'\\d{0,3}[\\s,.]{1,2}[oO][\\s.,]{1,2}1'\\d{0,3}'\\d{0,3}[\\s,.]{1,2}[nN]$".toRegex()

    init {
        setTitle("swiss")
        addCoordinateViews(views)
    }

    /**
     * Each read builds new views. The four CoordinateEditText children come in the order east
     * group one, east group two, north group one, north group two, and showCoordinate fills them
     * in that order.
     */
    private val views: List<View>
        get() {
            val list = arrayListOf<View>()

            list.add(createLabelView("2'"))

            list.add(spacerView)

            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^[0-9]*$".toRegex(),
                        maxlength = 3,
                        placeHolder = "808",
                        listener = this@SwissGridView,
                    ))
                }
            )

            list.add(spacerView)

            list.add(createLabelView("'"))

            list.add(spacerView)

            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^[0-9]*$".toRegex(),
                        maxlength = 3,
                        placeHolder = "503",
                        listener = this@SwissGridView,
                    ))
                }
            )

            list.add(spacerView)

            // splitParts splits the entered string on this same east label text.
            list.add(createLabelView(CompassDirection.EAST.getLabel(context)))

            list.add(spacerView)

            list.add(spacerView)

            list.add(spacerView)

            list.add(createLabelView("1'"))

            list.add(spacerView)

            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^[0-9]*$".toRegex(),
                        maxlength = 3,
                        placeHolder = "271",
                        listener = this@SwissGridView,
                    ))
                }
            )

            list.add(createLabelView("'"))

            list.add(spacerView)

            list.add(
                CoordinateEditText(context, this).apply {
                    setConfiguration(CoordinateEditText.Configuration(
                        regex = "^\\d*$".toRegex(),
                        maxlength = 3,
                        placeHolder = "781",
                        nextFieldOnReturn = false,
                        listener = this@SwissGridView,
                    ))
                }
            )

            list.add(spacerView)

            list.add(createLabelView(CompassDirection.NORTH.getLabel(context)))

            return list
        }

    /**
     * Removes all whitespace, then splits on the east label. A valid entry gives two parts: the
     * east digits, and the north digits still followed by the north label, which callers remove.
     */
    private fun splitParts(coordinate: String): List<String> {
        val builder = StringBuilder()

        coordinate.forEach {
            if (!it.isWhitespace())
                builder.append(it)
        }

        return builder.toString().split(CompassDirection.EAST.getLabel(context))
    }

    // Returns true when the coordinate is invalid; an error message is shown in that case.
    override fun isCoordinateValid(coordinate: String): Boolean {
        val split = splitParts(coordinate)

        when {
            // Exactly two parts means the east label appears exactly once.
            split.isEmpty() || split.size != 2 -> {
                showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                return true
            }

            else -> {
                // "2'808'503" splits into "2", "808" and "503". Index 0 is the fixed prefix and is
                // not examined here.
                val east = split[0].split("'")

                val northPart = split[1]
                // Removes the north label case-sensitively before splitting on apostrophes.
                val north = northPart.replace(CompassDirection.NORTH.getLabel(context), "", false).split("'")

                when {
                    east.isEmpty() || east.size != 3 || north.isEmpty() || north.size != 3 -> {
                        showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                        return true
                    }

                    east[1].isEmpty() || east[2].isEmpty() || north[1].isEmpty() || north[2].isEmpty() -> {
                        showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                        return true
                    }
                    else -> {
                        // Padding leaves the parsed value unchanged: "8" and "008" both give 8.
                        val east1 = east[1].padStart(3, '0').toIntOrNull()
                        val east2 = east[2].padStart(3, '0').toIntOrNull()

                        when {
                            east1 == null || east2 == null -> {
                                showErrorMessage(context.getString(R.string.coordinates_eastingnotzone))
                                return true
                            }

                            else -> {
                                val north1 = north[1].padStart(3, '0').toIntOrNull()
                                val north2 = north[2].padStart(3, '0').toIntOrNull()

                                when {
                                    north1 == null || north2 == null -> {
                                        showErrorMessage(context.getString(R.string.coordinates_northingnotzone))
                                        return true
                                    }

                                    else -> {
                                        // The ints are passed back as decimal strings, so "008"
                                        // reaches the converter as "8". A null result rejects the
                                        // coordinate.
                                        if (GridConverter.fromSwissGrid("$east1", "$east2", "$north1", "$north2") == null) {
                                            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
                                            return true
                                        }

                                        return false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for any type other than this row's own. It reads split[1], east[2] and north[2]
     * directly, so it needs input already in the shape isCoordinateValid accepts. It passes the
     * raw, unpadded groups.
     */
    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type)
            return null

        clearErrorMessage()

        val split = splitParts(coordinate)

        val east = split[0].split("'")
        val north = split[1].replace(CompassDirection.NORTH.getLabel(context), "", false).split("'")

        // A non-null grid result is transformed from EPSG:2056 to EPSG:4326.
        return GridConverter.fromSwissGrid(east[1], east[2], north[1], north[2])?.let {
            GridConverter.transform(
                coordinate = it,
                sourceProjection = "EPSG:2056",
                targetProjection = "EPSG:4326"
            )
        }
    }

    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {
        if (coordinate.matches(coordinatePattern)) {
            // Removes the direction letters, so "2'808'503 O 1'271'781 N" becomes "2'808'503
            // 1'271'781 ", with two spaces where the O stood.
            val fixedCoordinate = coordinate.replace("[OoNnEeSsWw]".toRegex(), "")
            // The first run of separators, here the double space, becomes the delimiter that
            // divides the east and north strings.
            val sep = "[\\s.,]+".toRegex().find(fixedCoordinate)?.value ?: " "
            val fields = fixedCoordinate.split(sep)
            if (fields.isEmpty() || fields.size < 2) {
                resetCoordinateViews()
                setExpanded(false)
                return
            }
            // Each side must split into a prefix and two digit groups. With "2'808'503", east[1]
            // is "808" and east[2] is "503".
            val east = fields[0].split("'")
            val north = fields[1].split("'")
            if (east.size < 3 || north.size < 3) {
                resetCoordinateViews()
                setExpanded(false)
                return
            }
            // Pad each part to three digits and strip any remaining direction letter
            val arrEast = arrayOf(
                east[1].padStart(3, '0'),
                east[2].padStart(3, '0').replace("E", ""),
                north[1].padStart(3, '0'),
                north[2].padStart(3, '0').replace("N", "")
            )
            // Only CoordinateEditText children advance i, so labels and spacers are skipped and
            // arrEast[0..3] fill the four fields in the order the views were built.
            coordinateViewFirst?.let {
                var i = 0
                for (k in 0 until it.childCount) {
                    val coordinateView = it.getChildAt(k)
                    if (coordinateView is CoordinateEditText) {
                        if (showAsHint) {
                            coordinateView.hint = arrEast[i]
                        } else {
                            coordinateView.setText(arrEast[i], TextView.BufferType.EDITABLE)
                        }
                        i++
                    }
                }
            }
            setExpanded(true)
        } else if (!showAsHint) {
            Toast.makeText(
                context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT
            ).apply {
                // The toast is placed at the bottom centre, raised 90 dp, converted to pixels.
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 90f))
                show()
            }
        }
    }
}
