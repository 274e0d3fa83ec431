package ui.avalanche

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils

/**
 * One day of the avalanche level strip: the day's title above a square in the colour of its danger
 * level (1 to 5) with the level as text. Level 0 or below means no level is known and shows an empty
 * grey square. A selected day gets a bold title.
 */
class DayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val levelView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        val padding = DensityUtils.dpToPx(context, 4f)
        setPadding(padding, padding, padding, padding)
        titleView.gravity = Gravity.CENTER
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        titleView.setTextColor(ContextCompat.getColor(context, R.color.oa_black))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val size = DensityUtils.dpToPx(context, 32f)
        levelView.gravity = Gravity.CENTER
        levelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        addView(levelView, LayoutParams(size, size).apply { topMargin = padding })
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setData(selected: Boolean, level: Int, title: String?) {
        setTitle(title)
        titleView.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        val known = level in 1..LEVEL_COLORS.size
        levelView.text = if (known) level.toString() else ""
        val color = if (known) LEVEL_COLORS[level - 1] else Color.LTGRAY
        levelView.setTextColor(if (level == 5) Color.WHITE else Color.BLACK)
        levelView.background = GradientDrawable().apply { setColor(color) }
    }

    companion object {
        /** The usual colours of the five avalanche danger levels. */
        private val LEVEL_COLORS = intArrayOf(
            Color.rgb(0xCC, 0xFF, 0x66),
            Color.rgb(0xFF, 0xFF, 0x00),
            Color.rgb(0xFF, 0x99, 0x00),
            Color.rgb(0xFF, 0x00, 0x00),
            Color.rgb(0x30, 0x00, 0x00)
        )
    }
}
