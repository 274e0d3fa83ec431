/*
 * Shows a ski resort's pricing text under the ski pass header, and only when that text is not
 * empty.
 */
package app.detail

import android.content.Context
import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import app.snippet.LayoutHelper

/**
 * The ski pass prices of a ski resort.
 */
class SkiPassFragment : OoiDetailFragment() {

    override fun handle(skiResort: SkiResort) {
        // The texts object may be null, which leaves pricing null and shows nothing.
        val pricing = skiResort.texts?.pricing
        if (!pricing.isNullOrEmpty()) {
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, R.string.skipasses, pricing)
        }
    }

    companion object {

        @JvmStatic
        fun isSkiResort(detailed: OoiDetailed): Boolean {
            // This is the same test as in handle, so the module is offered only when there is a
            // price text to show.
            return detailed is SkiResort && !detailed.texts?.pricing.isNullOrEmpty()
        }

        @JvmStatic
        fun newInstance(context: Context): SkiPassFragment {
            return SkiPassFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.skipasses)
                }
            }
        }
    }
}
