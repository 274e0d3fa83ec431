package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

/** The row of a dialog's negative and positive buttons, aligned to the end. */
open class DialogButtonBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val negativeButton = Button(context, null, android.R.attr.buttonBarButtonStyle).apply {
        setText(android.R.string.cancel)
    }
    private val positiveButton = Button(context, null, android.R.attr.buttonBarButtonStyle).apply {
        setText(android.R.string.ok)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END
        addView(negativeButton)
        addView(positiveButton)
    }

    fun setPositiveButtonClickListener(listener: View.OnClickListener?) = positiveButton.setOnClickListener(listener)

    fun setNegativeButtonClickListener(listener: View.OnClickListener?) = negativeButton.setOnClickListener(listener)
}
