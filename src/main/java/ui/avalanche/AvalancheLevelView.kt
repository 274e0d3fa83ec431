package ui.avalanche

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.gallery.ImageHelper
import com.zendelix.sdk.OAGlide
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils

/**
 * One row of the avalanche legend: the icon of a danger level next to its name and the four texts
 * that describe it (snowpack stability, triggering probability, consequences for persons, frequency
 * and fatalities), with a divider below. [setTextOnly] shows a single text in place of them.
 */
class AvalancheLevelView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val texts = LinearLayout(context)
    private val divider = View(context)

    init {
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(getContext(), 16f)
        val row = LinearLayout(getContext())
        row.orientation = HORIZONTAL
        row.setPadding(padding, padding, padding, padding)
        val iconSize = DensityUtils.dpToPx(getContext(), 48f)
        row.addView(icon, LayoutParams(iconSize, iconSize).apply { marginEnd = padding })
        texts.orientation = VERTICAL
        row.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_divider))
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 1f)))
    }

    /** Loads the icon of [level] (bottom and top both at that level, no altitude). */
    fun setLevel(level: Int) {
        ImageHelper.avalancheIconRequest(context, OAGlide.with(this), level, level, null).into(icon)
    }

    fun setDescriptions(
        @StringRes dangerLevel: Int,
        @StringRes snowpackStability: Int,
        @StringRes triggeringProbability: Int,
        @StringRes consequencesForPersons: Int,
        @StringRes frequencyAndFatalities: Int
    ) {
        texts.removeAllViews()
        addText(dangerLevel, true)
        addText(snowpackStability, false)
        addText(triggeringProbability, false)
        addText(consequencesForPersons, false)
        addText(frequencyAndFatalities, false)
    }

    /** Shows only [textResId], in bold when [isBold], instead of the descriptions. */
    fun setTextOnly(@StringRes textResId: Int, isBold: Boolean) {
        texts.removeAllViews()
        addText(textResId, isBold)
    }

    fun setDividerVisible(visible: Boolean) {
        divider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun addText(@StringRes textResId: Int, isBold: Boolean) {
        val textView = TextView(context)
        textView.setText(textResId)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isBold) 16f else 14f)
        textView.setTextColor(ContextCompat.getColor(context, R.color.oa_black))
        if (isBold) {
            textView.setTypeface(textView.typeface, Typeface.BOLD)
        }
        textView.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 4f))
        texts.addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
