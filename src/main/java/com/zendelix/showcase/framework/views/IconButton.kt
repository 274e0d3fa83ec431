/*
 * A vertical layout that stacks an image over centred text and makes itself clickable and
 * focusable, so the pair acts as one button. Its setters pass straight through to the two child
 * views.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A button showing an icon above a short text. */
open class IconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val imageView = ImageView(context)
    private val textView = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(imageView)
        addView(textView)
        // The layout itself takes clicks and focus, so a click listener set on this view receives
        // taps on either child.
        isClickable = true
        isFocusable = true
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setImage(drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
    }
}
