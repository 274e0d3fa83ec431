package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils

/**
 * A labelled rating row: the label on the start side and [MAX_CLASSIFICATION] dots on the end side, of
 * which the first [classification] are filled. With a listener set, tapping a dot sets the
 * classification to that dot's number and reports it.
 */
class ClassificationView : LinearLayout {

    private val label = TextView(context)
    private val dots = ArrayList<View>()
    private var classification = 0
    private var listener: ((Int) -> Unit)? = null

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
        // the label a layout gives as android:text
        label.text = context?.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))?.run { getText(0).also { recycle() } }
    }

    private fun init() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        label.setTextColor(ContextCompat.getColor(context, R.color.oa_black))
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val size = DensityUtils.dpToPx(context, 12f)
        val margin = DensityUtils.dpToPx(context, 4f)
        for (i in 1..MAX_CLASSIFICATION) {
            val dot = View(context)
            dot.setOnClickListener {
                if (listener != null) {
                    setClassification(i)
                    listener?.invoke(i)
                }
            }
            addView(dot, LayoutParams(size, size).apply { marginStart = margin })
            dots.add(dot)
        }
        updateDots()
    }

    fun setTextLabel(text: String?) {
        label.text = text
    }

    fun setClassification(classification: Int) {
        this.classification = classification.coerceIn(0, MAX_CLASSIFICATION)
        updateDots()
    }

    fun getClassification(): Int = classification

    /** The listener gets the new classification each time the user taps a dot. */
    fun setListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    private fun updateDots() {
        val filled = ContextCompat.getColor(context, R.color.colorAccent)
        val empty = ContextCompat.getColor(context, R.color.oa_gray_divider)
        dots.forEachIndexed { index, dot ->
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (index < classification) filled else empty)
            }
        }
    }

    companion object {
        const val MAX_CLASSIFICATION = 6
    }
}
