/*
 * Builds a what3words entry row with one edit field per word across three lines, and checks,
 * forwards and fills in three-word addresses. The first line shows the "///" prefix as a label
 * before its field. The other two lines start with "//" and "." labels before their fields.
 * isCoordinateValid and projectCoordinate both strip whitespace and every slash before working on
 * the words. projectCoordinate hands the words to the listener instead of returning a coordinate.
 * showCoordinate walks the three lines in order with one shared counter, so the words land in the
 * first, second and third field.
 */
package app.coordinates

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Toast

import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem

import display.DensityUtils
import projection.Coordinate

/**
 * [View] for entering coordinates using the W3W (what3words) notation.
 */
class W3wInputView constructor(context: Context) : CoordinateEntryRow(context) {

    // Prefix in front of a what3words address
    val prefix = "///"
    // Three words separated by dots
    val wordsPattern = Regex("^[^.]*\\.[^.]*\\.[^.]*$")

    // ------------------------------------------------------------------------
    // region Initialization

    init {
        setTitle(CoordinatesItem.Type.W3W)
        addCoordinateViews(
                getFirstLineViews(),
                getSecondLineViews(),
                getThirdLineViews()
        )
    }

    private fun getFirstLineViews(): List<View> {
        val views: MutableList<View> = ArrayList()

        // The prefix is a fixed label, so the field itself holds only the first word.
        views.add(createLabelView(prefix))
        views.add(spacerView)
        // Each word pattern accepts any text, so typing is limited by the input filter alone. The
        // first two fields use letterDotOrSlashInputFilter.
        views.add(CoordinateEditText(context, this).apply {
            setConfiguration(CoordinateEditText.Configuration(
                    Regex("^.*$"),
                    45,
                    "limp",
                    inputType = InputType.TYPE_CLASS_TEXT,
                    inputFilter = letterDotOrSlashInputFilter,
                    listener = this@W3wInputView
            ))
        })

        return views
    }

    private fun getSecondLineViews(): List<View> {
        val views: MutableList<View> = ArrayList()

        views.add(createLabelView("//", true))
        views.add(createLabelView("."))
        views.add(spacerView)
        views.add(CoordinateEditText(context, this).apply {
            setConfiguration(CoordinateEditText.Configuration(
                    Regex("^.*$"),
                    45,
                    "reserve",
                    inputType = InputType.TYPE_CLASS_TEXT,
                    inputFilter = letterDotOrSlashInputFilter,
                    listener = this@W3wInputView
            ))
        })

        return views
    }

    private fun getThirdLineViews(): List<View> {
        val views: MutableList<View> = ArrayList()

        views.add(createLabelView("//", true))
        views.add(createLabelView("."))
        views.add(spacerView)
        // The third field uses letterInputFilter, not the dot-or-slash filter of the first two.
        views.add(CoordinateEditText(context, this).apply {
            setConfiguration(CoordinateEditText.Configuration(
                    Regex("^.*$"),
                    45,
                    "skews",
                    nextFieldOnReturn = false,
                    inputType = InputType.TYPE_CLASS_TEXT,
                    inputFilter = letterInputFilter,
                    listener = this@W3wInputView
            ))
        })

        return views
    }

    // endregion
    // ------------------------------------------------------------------------
    // region Coordinate validation / transformation

    override fun isCoordinateValid(coordinate: String): Boolean? {
        // Example: " /// limp.reserve.skews " loses its spaces and slashes and becomes
        // limp.reserve.skews, which splits into three words. "limp.reserve" gives two parts and
        // fails the size check.
        val clearedCoordinate = coordinate.filterNot { it.isWhitespace() }
        val coordinateWithoutPrefix = clearedCoordinate.replace("/", "")
        val coordinateParts = coordinateWithoutPrefix
                .split(".")

        // split never returns an empty list, so the size check decides here. split keeps empty
        // parts, so "limp..skews" passes this check and then fails on the second word.
        if (coordinateParts.isEmpty() || coordinateParts.size != 3) {
            showErrorMessage(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        if (coordinateParts[0].isEmpty()) {
            showErrorMessage(context.getString(R.string.coordinates_missingfirstword))
            return true
        }

        // All slashes were removed above, so "//." never occurs. substringAfter then returns the
        // whole part, and this only checks that the second word is non-empty.
        if (coordinateParts[1].substringAfter("//.").isEmpty()) {
            showErrorMessage(context.getString(R.string.coordinates_missingsecondword))
            return true
        }

        if (coordinateParts[2].substringAfter("//.").isEmpty()) {
            showErrorMessage(context.getString(R.string.coordinates_missingthirdword))
            return true
        }

        // True means an error message was shown; false means all four checks passed.
        return false
    }

    override fun projectCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type) return null

        clearErrorMessage()
        // The listener receives the dotted words without whitespace or slashes, for example
        // limp.reserve.skews. The null return means no coordinate is produced here.
        val clearedCoordinate = coordinate.filterNot { it.isWhitespace() }
        listener?.onW3wCoordinate(clearedCoordinate.replace("/", ""))
        return null
    }

    override fun showCoordinate(coordinate: String, showAsHint: Boolean) {

        // An empty string clears all fields and collapses the row instead of showing an error.
        if(coordinate.isEmpty()) {
            resetCoordinateViews()
            setExpanded(false)
            return
        }

        // wordsPattern requires exactly two dots, with any characters, empty included, around
        // them.
        if (wordsPattern.matches(coordinate)) {
            // substringAfter returns the whole string when the prefix is missing, so "///a.b.c"
            // and "a.b.c" both give a, b, c.
            val cf = coordinate.substringAfter(prefix).split('.')

            if (cf.isEmpty() || cf.size < 3) {
                resetCoordinateViews()
                setExpanded(false)
                return
            }

            // j is shared across the three lines, so the first line's edit field gets cf[0], the
            // second's cf[1] and the third's cf[2]. Children that are not CoordinateEditText are
            // skipped.
            var j = 0

            coordinateViewFirst?.also { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    val textView = viewGroup.getChildAt(i)
                    if (textView is CoordinateEditText) {
                        if (showAsHint) {
                            textView.hint = cf[j]
                        } else {
                            textView.setText(cf[j], android.widget.TextView.BufferType.EDITABLE)
                        }
                        j += 1
                    }
                }
            }

            coordinateViewSecond?.also { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    val textView = viewGroup.getChildAt(i)
                    if (textView is CoordinateEditText) {
                        if (showAsHint) {
                            textView.hint = cf[j]
                        } else {
                            textView.setText(cf[j], android.widget.TextView.BufferType.EDITABLE)
                        }
                        j += 1
                    }
                }
            }

            coordinateViewThird?.also { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    val textView = viewGroup.getChildAt(i)
                    if (textView is CoordinateEditText) {
                        if (showAsHint) {
                            textView.hint = cf[j]
                        } else {
                            textView.setText(cf[j], android.widget.TextView.BufferType.EDITABLE)
                        }
                        j += 1
                    }
                }
            }



        } else {
            // A non-matching string shows a toast only when real text was to be filled in; in hint
            // mode it is ignored without a message.
            if (!showAsHint) {
                Toast.makeText(
                        context,
                        R.string.coordinates_invalidcoordinate,
                        Toast.LENGTH_SHORT
                ).apply {
                    setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 90f))
                }.show()
            }
        }
    }

    // endregion

}
