package app.extensions

import android.graphics.Paint
import android.graphics.Typeface
import android.widget.TextView

/**
 * Gives a label created in code the medium-weight sans-serif typeface of the app's labels (callouts, list headers).
 * Size and colour stay as the caller set them.
 */
fun TextView.applyTextStyle() {
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}

/**
 * Makes a label read as a link: underlined, in the medium-weight typeface of [applyTextStyle].
 * The colour stays as the caller set it.
 */
fun TextView.styleAsLink() {
    applyTextStyle()
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
