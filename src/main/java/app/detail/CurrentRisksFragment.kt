/*
 * Shows an OOI's risk description under a currentRisks header without a background, followed by an
 * ad view, both added to the container supplied by OoiDetailFragment.
 */
package app.detail

import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.snippet.LayoutHelper

class CurrentRisksFragment : OoiDetailFragment() {

    override fun showDetails(detailed: OoiDetailed) {
        // Nothing is added for the description when texts is null. A null or empty riskDescription
        // is still passed on, so hasRiskDescription is the way to tell beforehand whether there is
        // anything to show.
        detailed.texts?.let {
            LayoutHelper.addHeaderDescriptionNoBackground(
                requireContext(),
                container,
                R.string.currentRisks,
                it.riskDescription
            )
        }

        // The ad view is added whether or not texts was present.
        with(LayoutHelper) { addAdMobView(container, detailed) }
    }

    companion object {

        @JvmStatic
        fun hasRiskDescription(detailed: OoiDetailed): Boolean {
            // False when texts is null, or when riskDescription is null or empty.
            return !detailed.texts?.riskDescription.isNullOrEmpty()
        }

        /**
         * Creates new instance of [CurrentRisksFragment].
         *
         * @return The new instance
         */
        @JvmStatic
        fun newInstance(): CurrentRisksFragment {
            val b = Bundle()
            b.putInt("module_title_id", R.string.currentRisks)
            val fragment = CurrentRisksFragment()
            fragment.arguments = b
            return fragment
        }
    }
}
