package app.extensions

import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

/**
 * Gives a label created in code the medium-weight sans-serif typeface of the app's labels (callouts, list headers).
 * Size and colour stay as the caller set them.
 */
fun TextView.applyTextStyle() {
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}

/**
 * Styles a section headline (e.g. a feed preview's title): the labels' typeface in bold at 18sp.
 */
fun TextView.applyHeadlineStyle() {
    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
}

/**
 * Makes a label read as a link: underlined, in the medium-weight typeface of [applyTextStyle].
 * The colour stays as the caller set it.
 */
fun TextView.styleAsLink() {
    applyTextStyle()
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
