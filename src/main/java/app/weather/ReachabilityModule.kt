/*
 * Renders an OOI's reachability section. For each facility handed to it, it clears its container
 * and rebuilds an optional type row, a fixed explanatory text and the facility's HTML reachability
 * text. The factory arguments carry the title resource id and the OOI id.
 */
package app.weather

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import app.detail.OoiDetailFragment
import display.DensityUtils
import app.extensions.applyTextStyle
import app.snippet.LayoutHelper
import app.snippet.TextViewHelper
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class ReachabilityModule : OoiDetailFragment() {

    companion object FACTORY {

        @JvmStatic
        fun create(detailed: OoiDetailed) = ReachabilityModule().apply {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.reachability)
                putString("ooi_id", detailed.id)
            }
            arguments = args
        }

    }

    override fun handle(facility: Facility) {
        // Clearing first keeps repeated calls from stacking copies of the views.
        container?.removeAllViews()

        // The type row is added only when the facility has a reachability type.
        facility.reachabilityType?.let { reachabilityType ->
            LayoutHelper.addValueResource(requireContext(), container, R.string.reachability, reachabilityType)
        }

        // Build description
        val horizontalPadding = DensityUtils.dpToPx(requireContext(), 16f)
        // Both text views share this padding: 16 dp left and right and 6 dp top and bottom.
        val verticalPadding = DensityUtils.dpToPx(requireContext(), 6f)
        val descriptionTextView = TextView(requireContext()).apply {
            text = getString(R.string.reachability_text)
            // The imported R refers to the navigation module's resources, so the app's text size
            // dimension is named in full.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(de.alpstein.alpregio.HistorischesWeserbergland.R.dimen.text_default).toFloat())
            applyTextStyle()
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
        val valueTextView = TextView(requireContext()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(de.alpstein.alpregio.HistorischesWeserbergland.R.dimen.text_default).toFloat())
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
        // A missing texts object or reachability text yields an empty string, so the value view is
        // still added, just blank.
        TextViewHelper.setHtmlText(valueTextView, facility.texts?.reachabilityText ?: "")
        container?.addView(descriptionTextView)
        container?.addView(valueTextView)
    }
}
