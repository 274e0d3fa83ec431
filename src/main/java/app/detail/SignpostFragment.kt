/*
 * Lists a facility's signpost fields under their headers, skipping each field that is null or
 * empty. When a pole is given, its fields follow under a separate pole header.
 */
package app.detail

import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.snippet.LayoutHelper

/**
 * Shows the signpost data of a facility: the signpost's number and title and the pole it stands on.
 */
class SignpostFragment : OoiDetailFragment() {

    override fun showDetails(detailed: OoiDetailed) {
        // Anything other than a Facility with signpost info shows nothing.
        val info = (detailed as? Facility)?.signpostInfo ?: return
        addText(R.string.signpost_number, info.number)
        addText(R.string.signpost, info.title)
        // Without a pole the pole header is not added either.
        val pole = info.pole ?: return
        LayoutHelper.addHeaderResource(requireContext(), container, R.string.signpost_pole, showTopSeparator = true)
        addText(R.string.signpost_number, pole.number)
        addText(R.string.signpost_pole, pole.title)
        addText(R.string.signpost_pole_type, pole.poleType?.title)
        addText(R.string.signpost_footing_type, pole.footingType?.title)
        addText(R.string.signpost_mounting_type, pole.mountingType?.title)
        // Length and diameter become text only when present; a null stays null and the row is
        // skipped.
        addText(R.string.signpost_pole_length, pole.length?.toString())
        addText(R.string.signpost_pole_diameter, pole.diameter?.toString())
    }

    private fun addText(header: Int, text: String?) {
        // A null or empty value adds no row, so no header appears without text.
        if (!text.isNullOrEmpty()) {
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, header, text)
        }
    }

    companion object {

        @JvmStatic
        fun hasSignposts(detailed: OoiDetailed): Boolean {
            // This is the same check that showDetails makes first.
            return (detailed as? Facility)?.signpostInfo != null
        }

        @JvmStatic
        fun newInstance(detailed: OoiDetailed): SignpostFragment {
            return SignpostFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.signpost)
                    // Besides the title, the item's id is stored under "ooi_id".
                    putString("ooi_id", detailed.id)
                }
            }
        }
    }
}
