package views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import display.DensityUtils

/**
 * One row of the favorite region list: the region's title and subtitle beside a check box. The row
 * carries the region ID, so a click handler can tell which region was tapped. The check box only
 * shows the state; the whole row takes the clicks.
 */
class RegionItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleText = TextView(context)
    private val subtitleText = TextView(context)
    private val checkBox = CheckBox(context)

    var regionId: String? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DensityUtils.dpToPx(context, 16f)
        setPadding(padding, padding / 2, padding, padding / 2)
        isClickable = true

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(titleText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        subtitleText.visibility = View.GONE
        texts.addView(subtitleText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        checkBox.isClickable = false
        checkBox.isFocusable = false
        addView(checkBox, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: CharSequence?) {
        titleText.text = title
    }

    /** An empty subtitle hides the second line. */
    fun setSubtitle(subtitle: CharSequence?) {
        subtitleText.text = subtitle
        subtitleText.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setCheckbox(checked: Boolean) {
        checkBox.isChecked = checked
    }
}
