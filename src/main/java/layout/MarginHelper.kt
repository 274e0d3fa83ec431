package layout

import android.view.View
import android.view.ViewGroup

/**
 * Sets margins and padding of a view side by side. A value of -1 keeps that side as it is, the
 * same "unset" value the map configuration uses for its padding.
 */
object MarginHelper {

    /** Margins only apply when the view's layout params carry margins. */
    @JvmStatic
    fun setMargins(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.setMargins(
            if (left != -1) left else params.leftMargin,
            if (top != -1) top else params.topMargin,
            if (right != -1) right else params.rightMargin,
            if (bottom != -1) bottom else params.bottomMargin
        )
        view.layoutParams = params
    }

    @JvmStatic
    fun setPadding(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        if (view == null) return
        view.setPadding(
            if (left != -1) left else view.paddingLeft,
            if (top != -1) top else view.paddingTop,
            if (right != -1) right else view.paddingRight,
            if (bottom != -1) bottom else view.paddingBottom
        )
    }
}
