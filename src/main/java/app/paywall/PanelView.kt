package app.paywall

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

/**
 * One page of the paywall carousel. The toolbar lies over the top of every panel and the bottom
 * sheet over its bottom, so panels keep their content clear of both.
 */
abstract class PanelView(
        context: Context,
        attributeSet: AttributeSet?
) : FrameLayout(context, attributeSet) {

    /**
     * Height of the toolbar that overlaps the panel: the theme's action bar size.
     */
    protected val toolBarPlaceholderHeight: Int = run {
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        } else {
            0
        }
    }

    /**
     * Height of the bottom sheet peeking over the panel; kept free at the bottom of the panel.
     */
    var bottomPlaceholderHeight: Int = 0
        set(value) {
            field = value
            setPadding(paddingLeft, paddingTop, paddingRight, value)
        }

    abstract fun bindPanel(panel: KnowledgePage)

    /**
     * Called when the pager selects a page: [visible] is true for this panel's page.
     */
    open fun onVisibilityChanged(visible: Boolean) {
    }
}
