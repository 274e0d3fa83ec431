package app.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import formatting.DistanceFormatter
import kotlin.math.roundToInt

/**
 * One slope row of a ski resort: a bar in the colour of the slope difficulty (blue easy, red moderate,
 * black difficult, grey otherwise) filled by the open share of the total length, and the text
 * "open / total" below it.
 */
class DifficultyBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val lengthText = TextView(context)

    init {
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(context, 4f)
        setPadding(0, padding, 0, padding)
        bar.max = BAR_MAX
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 12f)))
        lengthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        lengthText.setTextColor(ContextCompat.getColor(context, R.color.oa_black))
        addView(lengthText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setDifficulty(difficulty: DifficultyLabel?) {
        val color = when (difficulty) {
            DifficultyLabel.EASY -> COLOR_EASY
            DifficultyLabel.MODERATE -> COLOR_MODERATE
            DifficultyLabel.DIFFICULT -> COLOR_DIFFICULT
            else -> COLOR_UNKNOWN
        }
        bar.progressTintList = android.content.res.ColorStateList.valueOf(color)
    }

    /** A total of 0 or less shows an empty bar. */
    fun bind(openLength: Double, totalLength: Double, formatter: DistanceFormatter) {
        bar.progress = if (totalLength > 0) ((openLength / totalLength).coerceIn(0.0, 1.0) * BAR_MAX).roundToInt() else 0
        lengthText.text = "${formatter.format(openLength)} / ${formatter.format(totalLength)}"
    }

    companion object {
        private const val BAR_MAX = 1000
        private val COLOR_EASY = Color.rgb(0x1E, 0x6F, 0xD9)
        private val COLOR_MODERATE = Color.rgb(0xD3, 0x2F, 0x2F)
        private val COLOR_DIFFICULT = Color.rgb(0x21, 0x21, 0x21)
        private val COLOR_UNKNOWN = Color.rgb(0x9E, 0x9E, 0x9E)
    }
}
