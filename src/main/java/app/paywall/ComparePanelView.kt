package app.paywall

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import display.DensityUtils
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The last carousel page, which follows the knowledge pages: it invites the user to compare the
 * memberships offered in the bottom sheet.
 */
class ComparePanelView(
        context: Context,
        attributeSet: AttributeSet?
) : PanelView(context, attributeSet) {

    init {
        val padding = DensityUtils.dpToPx(context, 16)
        val titleView = TextView(context).apply {
            setText(R.string.paywall_compare_products)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setPadding(padding, toolBarPlaceholderHeight + padding, padding, padding)
        }
        addView(titleView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // The compare panel shows no knowledge page.
    override fun bindPanel(panel: KnowledgePage) {
    }
}
