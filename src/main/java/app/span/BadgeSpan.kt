/*
 * Draws a text range as a badge through Android's ReplacementSpan, replacing the range in the
 * line. getSize and draw both work from a copy of the paint scaled by relativeSize, and both sum
 * the same parts: text width, dot, gap and padding on both sides. This keeps the reserved width
 * equal to the drawn width. draw fills a rounded rectangle around the scaled text's ascent and
 * descent, optionally strokes it, then draws the dot and the text on the baseline y.
 */
package app.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * Draws its text range as a badge: a rounded rectangle in [backgroundColor] holding the text in
 * [foregroundColor], scaled by [relativeSize]. Paddings, radius and border width are in pixels.
 * A [dotColor] other than -1 puts a filled dot before the text; a [borderColor] other than -1
 * strokes the badge outline [borderWidth] wide.
 */
class BadgeSpan(
    private val backgroundColor: Int,
    private val foregroundColor: Int,
    private val relativeSize: Float,
    private val horizontalPadding: Float,
    private val verticalPadding: Float,
    private val borderRadius: Float,
    private val dotColor: Int = -1,
    private val borderColor: Int = -1,
    private val borderWidth: Float = 1f
) : ReplacementSpan() {

    /**
     * Reused by each draw call; it holds only the bounds of the badge being drawn.
     */
    private val rect = RectF()

    private fun textPaint(paint: Paint): Paint = Paint(paint).apply {
        textSize = paint.textSize * relativeSize
    }

    /**
     * Diameter is half the scaled size: a 20px paint with relativeSize 0.8 gives 16px text and an
     * 8px dot.
     */
    private fun dotSize(paint: Paint): Float = if (dotColor != -1) paint.textSize * 0.5f else 0f

    private fun dotGap(paint: Paint): Float = if (dotColor != -1) horizontalPadding else 0f

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val badgePaint = textPaint(paint)
        // Line metrics come from the unscaled paint, so the line keeps the height of the
        // surrounding text.
        if (fm != null) {
            val metrics = paint.fontMetricsInt
            fm.ascent = metrics.ascent
            fm.descent = metrics.descent
            fm.top = metrics.top
            fm.bottom = metrics.bottom
        }
        val textWidth = if (text == null) 0f else badgePaint.measureText(text, start, end)
        // Example: 40px text with padding 6 gives 52; adding an 8px dot and a 6px gap gives 66.
        return (textWidth + dotSize(badgePaint) + dotGap(badgePaint) + 2 * horizontalPadding).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val badgePaint = textPaint(paint)
        val textWidth = if (text == null) 0f else badgePaint.measureText(text, start, end)
        val dot = dotSize(badgePaint)
        // Must sum the same parts as getSize.
        val width = textWidth + dot + dotGap(badgePaint) + 2 * horizontalPadding
        val metrics = badgePaint.fontMetrics
        // Ascent is negative, so textTop lies above the baseline y.
        val textTop = y + metrics.ascent
        val textBottom = y + metrics.descent
        rect.set(x, textTop - verticalPadding, x + width, textBottom + verticalPadding)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = backgroundColor
        }
        canvas.drawRoundRect(rect, borderRadius, borderRadius, fill)

        if (borderColor != -1) {
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = borderColor
                strokeWidth = borderWidth
            }
            canvas.drawRoundRect(rect, borderRadius, borderRadius, stroke)
        }

        var textX = x + horizontalPadding
        if (dotColor != -1) {
            val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = dotColor
            }
            canvas.drawCircle(textX + dot / 2, (textTop + textBottom) / 2, dot / 2, dotPaint)
            // Text then starts past the dot and its gap.
            textX += dot + dotGap(badgePaint)
        }

        if (text != null) {
            // Only the copy is recoloured; the caller's paint stays unchanged.
            badgePaint.color = foregroundColor
            canvas.drawText(text, start, end, textX, y.toFloat(), badgePaint)
        }
    }
}
