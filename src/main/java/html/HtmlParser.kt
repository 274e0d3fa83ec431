package html

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** Turns the HTML snippets the API sends into styled text. */
object HtmlParser {

    @JvmStatic
    fun fromHtml(html: String?): Spanned = HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun parse(html: String?): Spanned = fromHtml(html)

    @JvmStatic
    fun toPlainText(html: String?): Spanned = fromHtml(html)
}
