/*
 * Inflates a layout resource or wraps an existing view, and looks up child views inside it,
 * including the EditText inside a FloatingLabelLayout.
 */
package app.ui.binding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.zendelix.framework.views.FloatingLabelLayout

/**
 * Wraps an inflated layout and gives access to its child views.
 */
class LayoutHolder(val view: View) {

    private constructor(layoutResId: Int, inflater: LayoutInflater, container: ViewGroup?, attachToRoot: Boolean) : this(inflater.inflate(layoutResId, container, attachToRoot))

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findView(id: Int): T {
        // Unchecked cast: the caller's expected type decides T, and a mismatch is not detected
        // here.
        return view.findViewById(id) as T
    }

    fun findEditText(id: Int): EditText? {
        val container: FloatingLabelLayout? = view.findViewById(id)
        return container?.editText
    }

    companion object {

        @JvmStatic
        fun inflate(layoutResId: Int, inflater: LayoutInflater, container: ViewGroup?): LayoutHolder {
            // Not attaching keeps view as the inflated layout root; container only supplies layout
            // parameters.
            return LayoutHolder(layoutResId, inflater, container, attachToRoot = false)
        }

        /**
         * Inflate layout wrapping it inside a LayoutHolder
         */
        @JvmStatic
        fun inflateFromContext(layoutResId: Int, context: Context, container: ViewGroup?): LayoutHolder {
            val inflater = LayoutInflater.from(context)
            // With a non-null container, attaching makes inflate return the container, so view is
            // the container, not the layout root.
            return LayoutHolder(layoutResId, inflater, container, attachToRoot = true)
        }
    }
}
