package views

import android.view.View
import androidx.annotation.IdRes

/**
 * Looks up views below one root view.
 */
class ViewFinder(private val root: View) {

    /** The view with this id below the root, or null when there is none. */
    fun find(@IdRes id: Int): View? = root.findViewById(id)

    fun getRoot(): View = root
}
