/*
 * Shows an OOI's weather description under a current_weather header without a background, in the
 * container supplied by OoiDetailFragment. Unlike the risks module, it adds no ad view.
 */
package app.detail

import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.snippet.LayoutHelper

class CurrentWeatherFragment : OoiDetailFragment() {

    override fun showDetails(detailed: OoiDetailed) {
        // When texts is null nothing is added. An empty weatherDescription is still passed along,
        // which hasWeatherDescription lets callers detect in advance.
        detailed.texts?.let {
            LayoutHelper.addHeaderDescriptionNoBackground(
                requireContext(),
                container,
                R.string.current_weather,
                it.weatherDescription
            )
        }
    }

    companion object {

        @JvmStatic
        fun hasWeatherDescription(detailed: OoiDetailed): Boolean {
            // False when texts is null, or when weatherDescription is null or empty.
            return !detailed.texts?.weatherDescription.isNullOrEmpty()
        }

        /**
         * Creates new instance of [CurrentWeatherFragment].
         *
         * @return The new instance
         */
        @JvmStatic
        fun newInstance(): CurrentWeatherFragment {
            val b = Bundle()
            b.putInt("module_title_id", R.string.current_weather)
            val fragment = CurrentWeatherFragment()
            fragment.arguments = b
            return fragment
        }
    }
}
