package app.weather

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import app.detail.OoiDetailFragment
import app.display.dpToPx
import app.extensions.styleAsTitle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import util.addLabeledText
import util.setHtmlText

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
        // Clearing first means a repeated call replaces the module's views instead of appending a
        // second set.
        moduleContainer?.removeAllViews()

        // Without a reachability type no labeled row is added; the description and value views
        // below are still added.
        facility.reachabilityType?.let { reachabilityType ->
            addLabeledText(requireContext(), moduleContainer, R.string.reachability, reachabilityType.title)
        }

        // Build description
        val textH = requireContext().dpToPx(16f)
        val textV = requireContext().dpToPx(6f)
        val descriptionTextView = TextView(requireContext()).apply {
            text = getString(R.string.reachability_text)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(de.alpstein.alpregio.HistorischesWeserbergland.R.dimen.text_default).toFloat())
            styleAsTitle(this)
            setPadding(textH, textV, textH, textV)
        }
        val valueTextView = TextView(requireContext()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(de.alpstein.alpregio.HistorischesWeserbergland.R.dimen.text_default).toFloat())
            setPadding(textH, textV, textH, textV)
        }
        // A missing reachability text yields an empty value view, so the description title still
        // shows on its own.
        setHtmlText(valueTextView, facility.texts?.reachabilityText ?: "")
        moduleContainer?.addView(descriptionTextView)
        moduleContainer?.addView(valueTextView)
    }
}
