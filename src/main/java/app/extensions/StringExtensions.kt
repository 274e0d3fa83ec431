/*
 * String helpers for HTML emphasis markup, first-letter capitalization, clipboard copying and a
 * digits-only check; each works on the receiver alone and keeps no state.
 */
package app.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.core.content.ContextCompat
import display.DensityUtils
import com.zendelix.navigation.R
import java.util.Locale

fun String.wrapInStrong() = "<strong>$this</strong>"

fun String.wrapInEm() = "<em>$this</em>"

/**
 * Strong is applied first, so "x" becomes "<em><strong>x</strong></em>".
 */
fun String.wrapInStrongAndEm() = this.wrapInStrong().wrapInEm()

/**
 * Only a lowercase first character is title-cased with the default locale and the rest stays
 * unchanged, so "ab" gives "Ab" while "ABC" and the empty string are returned as they are.
 */
fun String.capitalizeFirst(): String {
    if (this.isNotEmpty()) {
        val firstChar = this[0]
        val restOfText = this.substring(1)
        val firstCharAsString = if (firstChar.isLowerCase()) {
            firstChar.titlecase(Locale.getDefault())
        } else {
            firstChar.toString()
        }
        return firstCharAsString + restOfText
    }

    return this
}

fun String.copyToClipboard(context: Context, toast: Boolean = true) {
    // Returns without copying or showing a toast when the clipboard service cannot be obtained.
    val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("text", this))
    if (toast) {
        Toast.makeText(context, R.string.action_copied_to_clipboard, Toast.LENGTH_SHORT).apply {
            // 90 dp converted to pixels lifts the toast above the bottom edge.
            val yOffset = DensityUtils.toPixels(context, 90f)
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
        }.show()
    }
}

/**
 * The + quantifier combined with a whole-string match makes the empty string false, as are signs,
 * spaces and decimal points.
 */
val String.containsDigitsOnly: Boolean
    get() = Regex("[0-9]+").matches(this)
