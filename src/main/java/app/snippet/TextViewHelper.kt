package app.snippet

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.span.BadgeSpan
import display.DensityUtils
import html.HtmlParser
import strings.StringUtils
import com.zendelix.navigation.R
import com.zendelix.showcase.content.DescriptionTextView
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

object TextViewHelper {

    /**
     * Set html text as plain text to [textView] and hide if [text] is blank.
     *
     * @param textView The TextView.
     * @param text     The html text.
     * @return Whether the [textView] is visible or not.
     */
    @JvmStatic
    fun setTextOrHide(textView: TextView?, text: String?): Boolean {
        // A null view returns false without touching anything, so callers can read false as "not
        // shown".
        textView ?: return false

        // setPlainTextFromHtml has already written the text. Only the blank case changes
        // visibility; a non-blank result leaves the current visibility as it is.
        return if (setPlainTextFromHtml(textView, text)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Show the given [label] in a badge style.
     *
     * @param context         The context for resource access.
     * @param textView        The TextView.
     * @param label           The text.
     * @param backgroundColor The background color.
     * @param foregroundColor The text color.
     * @param dotColor        The dot prefix color.
     */
    @JvmStatic
    @JvmOverloads
    fun showLabelBadge(
        context: Context,
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        foregroundColor: Int,
        dotColor: Int = -1,
        borderColor: Int = -1,
        relativeSize: Float = 1f,
        ensureMinimumPadding: Boolean = true,
        borderWidth: Float = 1f
    ) {
        // Badge geometry is fixed at 6dp horizontal padding, 6dp vertical padding and 2dp corner
        // radius. borderWidth arrives in dp and is converted here, because applyBadgeSpan expects
        // pixels.
        applyBadgeSpan(
            textView,
            label,
            backgroundColor,
            foregroundColor,
            relativeSize,
            DensityUtils.dpToPxFloat(context, 6f),
            DensityUtils.dpToPxFloat(context, 6f),
            DensityUtils.dpToPxFloat(context, 2f),
            ensureMinimumPadding,
            dotColor,
            borderColor,
            DensityUtils.dpToPxFloat(context, borderWidth)
        )
    }

    @JvmStatic
    @JvmOverloads
    fun applyBadgeSpan(
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        foregroundColor: Int,
        relativeSize: Float,
        horizontalPadding: Float,
        verticalPadding: Float,
        borderRadius: Float,
        ensureMinimumPadding: Boolean = true,
        dotColor: Int = -1,
        borderColor: Int = -1,
        borderWidth: Float = 1f
    ) {

        // The view's current text is kept after the label, separated by one space. For example,
        // label "New" with existing text "Trail" gives "New Trail". Calling this again on the same
        // view prepends the label a second time.
        val originalText = textView?.text
        val content = if (originalText?.isNotEmpty() == true) {
            "$label $originalText"
        } else {
            label
        }

        val spannableString = SpannableString(content)

        val badgeSpan =
            BadgeSpan(
                backgroundColor,
                foregroundColor,
                relativeSize,
                horizontalPadding,
                verticalPadding,
                borderRadius,
                dotColor,
                borderColor,
                borderWidth
            )

        // Padding is only ever raised. Each side becomes the larger of its current value and half
        // the badge padding, truncated to an int. For example, 12.8px horizontal padding becomes
        // 12, then 6, so left and right are at least 6px.
        if (ensureMinimumPadding && textView != null) {
            // workaround to ensure a minimum of space around the span
            val minHorizontalPadding = (horizontalPadding.toInt()).div(2)
            val left = maxOf(minHorizontalPadding, textView.paddingLeft)
            val top = maxOf((verticalPadding.toInt()).div(2), textView.paddingTop)
            val right = maxOf(minHorizontalPadding, textView.paddingRight)
            val bottom = maxOf((verticalPadding.toInt()).div(2), textView.paddingBottom)

            textView.setPadding(left, top, right, bottom)
        }

        // The badge covers only the label range, so the appended original text renders unstyled.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the badge.
        spannableString.setSpan(badgeSpan, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // With a null view the span is built but never shown, and no padding is changed.
        textView?.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    @JvmStatic
    @JvmOverloads
    fun showSmallBadge(
        context: Context,
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        foregroundColor: Int,
        dotColor: Int = -1,
        relativeSize: Float = 0.75f,
        ensureMinimumPadding: Boolean = true,
    ) {

        // This is a smaller badge: 3dp horizontal padding, 2dp vertical padding, 2dp radius.
        // Border arguments keep their defaults, so borderWidth 1f reaches BadgeSpan as 1px, not
        // 1dp.
        applyBadgeSpan(
            textView,
            label,
            backgroundColor,
            foregroundColor,
            relativeSize,
            DensityUtils.dpToPxFloat(context, 3f),
            DensityUtils.dpToPxFloat(context, 2f),
            DensityUtils.dpToPxFloat(context, 2f),
            ensureMinimumPadding,
            dotColor
        )
    }

    @JvmStatic
    fun applyForegroundColor(text: CharSequence, start: Int, end: Int, color: Int): Spannable {
        // start > end throws IllegalArgumentException. Otherwise start is clamped up to 0 and end
        // down to the text length. For example, "abc" with start -2 and end 10 colors 0..3.
        require(start <= end) { "start must not be greater than end" }

        val safeEnd = min(end, text.length)
        val safeStart = max(0, start)
        // The builder is a copy, so the caller's text is not modified and any spans it already had
        // are kept.
        val spannableString: Spannable = SpannableStringBuilder(text)
        val colorSpan = ForegroundColorSpan(color)
        spannableString.setSpan(colorSpan, safeStart, safeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Adds (clickable) links to the TextView.
     */
    @JvmStatic
    fun linkifyText(textView: TextView) {
        // Link color and movement method are set on the view so that the spans Linkify adds are
        // drawn in that color and respond to taps.
        textView.setLinkTextColor(ContextCompat.getColor(textView.context, R.color.customer_colors__link))
        textView.movementMethod = LinkMovementMethod.getInstance()

        // This matches any lowercase scheme followed by "://", up to the next space or newline.
        val urlPattern = "[a-z]+://[^ \\n]*"
        Linkify.addLinks(
            textView,
            Pattern.compile(urlPattern),
            null,
            null
        ) { matcher, _ ->
            matcher.group()?.replace("[.,:;]$".toRegex(), "")
        }

        // This must run after addLinks, since it converts the URLSpans just added into
        // non-underlined ones.
        replaceLinkSpansIn(textView)
    }

    @JvmStatic
    fun linkifyDescription(textView: DescriptionTextView) {
        textView.linkifyText()
    }

    /**
     * Checks if a TextView has any text, but can also handle [Spannable]
     *
     * @param textView The text view.
     * @return True if the text view has any text.
     */
    @JvmStatic
    fun hasText(textView: TextView): Boolean {
        // Null and empty both count as no text. A Spannable is judged by length alone, so
        // span-only content still needs characters.
        return textView.text != null && textView.text.isNotEmpty()
    }

    @JvmStatic
    fun replaceLinkSpans(
        text: CharSequence,
    ): Spannable {
        // The work is done on a copy, and spans other than URLSpan are carried over untouched.
        val spannableString = SpannableString(text)

        val urlSpans = spannableString.getSpans(0, spannableString.length, URLSpan::class.java)
        for (span in urlSpans) {
            val start = spannableString.getSpanStart(span)
            val end = spannableString.getSpanEnd(span)
            spannableString.removeSpan(span)

            // Each replacement keeps the original range and url, but the new span is set with
            // flags 0, not the original span's flags.
            spannableString.setSpan(NoUnderlineUrlSpan(span.url), start, end, 0)
        }

        return spannableString
    }

    @JvmStatic
    fun replaceLinkSpansIn(
        textView: TextView
    ) {
        textView.text = replaceLinkSpans(textView.text)
    }

    /**
     * Set html text to [textView].
     *
     * @param textView    The TextView.
     * @param htmlText    The html text.
     * @param enableLinks Whether to show links with style or not.
     * @return Whether the [htmlText] is not blank.
     */
    @JvmStatic
    @JvmOverloads
    fun setHtmlText(textView: TextView?, htmlText: String?, enableLinks: Boolean = true): Boolean {
        // Text is written only for non-null html. Null leaves the previous text in the view and
        // returns false. Blank non-null html is still written and still linkified.
        textView ?: return false

        htmlText?.let {
            textView.text = HtmlParser.fromHtml(it)

            if (enableLinks) {
                linkifyText(textView)
            }
        }

        // The result reflects the raw html string, not the parsed text. Tag-only input such as
        // "<br>" counts as present even if it renders as nothing.
        return StringUtils.isNotBlank(htmlText)
    }

    @JvmStatic
    fun setDescriptionHtml(textView: DescriptionTextView?, htmlText: String?, enableLinks: Boolean): Boolean {
        // Same rules as setHtmlText: null html leaves the view's text unchanged and returns false.
        textView ?: return false

        htmlText?.let {
            textView.text = HtmlParser.fromHtml(it)

            if (enableLinks) {
                linkifyDescription(textView)
            }
        }

        return StringUtils.isNotBlank(htmlText)
    }

    /**
     * Set html text to [textView] and hide if [text] is blank.
     *
     * @param textView    The TextView.
     * @param text        The html text.
     * @param enableLinks Whether to show links with style or not.
     * @return Whether the [textView] is visible or not.
     */
    @JvmStatic
    @JvmOverloads
    fun setHtmlTextOrHide(textView: TextView?, text: String?, enableLinks: Boolean = true): Boolean {
        textView ?: return false

        // As in setTextOrHide, a true result leaves visibility as it is, and only false hides the
        // view.
        return if (setHtmlText(textView, text, enableLinks)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Set detailed description html text to [textView] and hide if [text] is blank.
     *
     * @param textView    The TextView.
     * @param text        The html text.
     * @param enableLinks Whether to show links with style or not.
     * @return Whether the [textView] is visible or not.
     */
    @JvmStatic
    @JvmOverloads
    fun setDescriptionHtmlOrHide(textView: DescriptionTextView?, text: String?, enableLinks: Boolean = true): Boolean {
        textView ?: return false

        return if (setDescriptionHtml(textView, text, enableLinks)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Set [text] to [textView] if it is not focused.
     *
     * @param textView The TextView.
     * @param text     The text.
     * @return Whether [text] is set or not.
     */
    @JvmStatic
    fun setTextIfUnfocused(textView: TextView?, text: String?): Boolean {
        // A focused view keeps its current content, and null text also leaves the view unchanged.
        // Both cases return false.
        return if (text != null && textView != null && !textView.isFocused) {
            textView.text = text
            true
        } else {
            false
        }
    }

    /**
     * Retrieve plain text from an [htmlText] string.
     *
     * @param textView The TextView to bind.
     * @param htmlText A html string.
     * @return Whether the plain text is not blank.
     */
    @JvmStatic
    fun setPlainTextFromHtml(textView: TextView?, htmlText: String?): Boolean {
        textView ?: return false
        var plainText: String? = null
        htmlText?.let {
            // Newlines are removed, not replaced by a space, so "a\nb" becomes "ab".
            plainText = HtmlParser.fromHtml(it).toString().replace("\n", "")
            plainText?.let { text ->
                // trim all characters up to and including the space character on both ends
                var start = 0
                var end = text.length - 1
                var whitespaceStart = false
                // There are two phases: advance start past leading chars with code <= 32, then
                // move end back past trailing ones. This differs from trim(): a no-break space
                // (U+00A0) is kept. For example, " \tab \t" gives "ab".
                while (start <= end) {
                    val spaceCharAt = text[if (!whitespaceStart) start else end].code <= 32
                    if (!whitespaceStart) {
                        if (!spaceCharAt) {
                            whitespaceStart = true
                        } else {
                            start++
                        }
                    } else {
                        if (!spaceCharAt) {
                            break
                        }
                        end--
                    }
                }
                // If the input is empty or all whitespace, start ends at end + 1, so the substring
                // is empty rather than an error.
                val subs = text.subSequence(start, end + 1).toString()
                plainText = subs
            }
            // Null html skips this, leaving the view's old text while returning false.
            textView.text = plainText
        }
        return StringUtils.isNotBlank(plainText)
    }

    /**
     * This is a URLSpan that keeps its click handling and link color but drops the underline. The
     * Parcel constructor and CREATOR let it be rebuilt when spanned text is unparcelled.
     */
    class NoUnderlineUrlSpan : URLSpan {
        constructor(url: String) : super(url)

        constructor(parcel: Parcel) : super(parcel)

        override fun updateDrawState(ds: TextPaint) {
            // super must run first; it sets the underline, which is then turned off. Swapping the
            // two lines would bring the underline back.
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<NoUnderlineUrlSpan> = object : Parcelable.Creator<NoUnderlineUrlSpan> {

                override fun createFromParcel(parcel: Parcel): NoUnderlineUrlSpan {
                    return NoUnderlineUrlSpan(parcel)
                }

                override fun newArray(size: Int): Array<NoUnderlineUrlSpan?> {
                    return arrayOfNulls<NoUnderlineUrlSpan>(size)
                }
            }
        }
    }
}
