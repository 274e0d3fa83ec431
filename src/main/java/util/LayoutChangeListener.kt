package util

import android.view.View

/**
 * A [View.OnLayoutChangeListener] for callers that only need to know that a view was laid out
 * again, not its old and new bounds.
 */
abstract class LayoutChangeListener : View.OnLayoutChangeListener {

    abstract fun onLayoutChanged()

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        onLayoutChanged()
    }
}
