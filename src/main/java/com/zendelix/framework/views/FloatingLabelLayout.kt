package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/** A text field whose hint floats above it as a label once text is entered. */
open class FloatingLabelLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextInputLayout(context, attrs) {

    /** The text of the field; null when there is no field. */
    var textValue: String?
        get() = editText?.text?.toString()
        set(value) {
            editText?.setText(value)
        }
}
