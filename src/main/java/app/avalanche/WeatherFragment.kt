/*
 * Displays a three-day forecast teaser for the object whose id and type are passed as fragment
 * arguments. The create factory stores both in a Bundle, and onCreate reads them back and sets up
 * the view model and temperature formatter. onCreateView builds the three-column view that all
 * later steps fill. onActivityCreated observes the forecast and fills the columns, and for every
 * type except TOUR it also observes a nearby address to add a town line. Each click target
 * navigates to the detail fragment for the same id and type.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.framework.BaseFragment
import app.viewmodel.WeatherViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import formatting.TemperatureFormatter
import formatting.TextFormatter
import app.weather.WeatherModuleFragment
import strings.StringTemplate as StringFormatter
import display.ScreenDensity

class WeatherFragment : BaseFragment() {

    /**
     * When this is null, no forecast is requested and clicks do nothing.
     */
    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER

    private lateinit var viewModel: WeatherViewModel

    private lateinit var temperatureFormatter: TemperatureFormatter

    private var loadingView: ThreeColumnTeaserView? = null
    private var screenDensity: ScreenDensity = ScreenDensity.DEFAULT
    /**
     * Holds the address LiveData being observed, so a later forecast emission can detach the old
     * source before observing a new one.
     */
    private var addressData: LiveData<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // The cast requires the argument to be present, so the fragment must be created through
        // create().
        ooiType = arguments?.getSerializable("ooi_type") as OoiType

        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        screenDensity = ScreenDensity.fromResources(resources)
        temperatureFormatter = TextFormatter.configure(requireContext()).temperatureFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        loadingView = ThreeColumnTeaserView(requireContext())
        // The retry only sets the busy state and calls reload; its result is expected to reach the
        // forecast observer registered in onActivityCreated.
        loadingView?.setLoadingStateOnReloadClickListener {
            loadingView?.setProgressState(LoadingStateView.LoadingState.BUSY)
            viewModel.reload()
        }
        loadingView?.setTitle(resources.getString(R.string.weather))
        return loadingView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ooiId?.let { ooiId ->
            loadingView?.setProgressState(LoadingStateView.LoadingState.BUSY)
            viewModel.loadForecast(ooiId).observe(lifecycleOwner, Observer { weatherForecast ->
                if (weatherForecast == null || weatherForecast.days.size < 3) {
                    // The view here is the same teaser view returned by onCreateView, so the whole
                    // teaser is hidden.
                    view?.visibility = View.GONE
                    loadingView?.setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                    return@Observer
                }

                loadingView?.setProgressState(LoadingStateView.LoadingState.IDLE)
                showForecast(weatherForecast)

                // don't use OOI address for tours
                if (ooiType != OoiType.TOUR) {
                    val addressLiveData = viewModel.loadWeatherAt(weatherForecast.point)
                    // Each forecast emission starts a new address request, so the previous
                    // observers are removed first. Otherwise several address observers could
                    // overwrite the extra text.
                    addressData?.removeObservers(lifecycleOwner)
                    addressData = addressLiveData
                    addressLiveData.observe(lifecycleOwner, Observer { nearestAddress ->
                        val town = nearestAddress?.town
                        loadingView?.setAdditionalTextOrHide(when {
                            // A null address or a blank town passes null, which hides the extra
                            // text line.
                            town.isNullOrEmpty() -> null
                            else -> StringFormatter
                                    .builder(requireContext(), R.string.weather_for)
                                    .append(town)
                                    .build()
                        })
                    })
                }
            })
        }
    }

    private fun showForecast(forecast: WeatherForecast) {
        // These indexes are in range only because the observer checks that the forecast has at
        // least three days.
        val today = forecast.days[0].forecast
        val tomorrow = forecast.days[1].forecast
        val dayAfterTomorrow = forecast.days[2].forecast
        val context = requireContext()

        WeatherFormatter.loadForecastIcon(context, loadingView?.firstIcon, forecast.iconBaseUrl, today, WeatherFormatter.WeatherIconSize.NORMAL, screenDensity)
        WeatherFormatter.loadForecastIcon(context, loadingView?.secondIcon, forecast.iconBaseUrl, tomorrow, WeatherFormatter.WeatherIconSize.NORMAL, screenDensity)
        WeatherFormatter.loadForecastIcon(context, loadingView?.thirdIcon, forecast.iconBaseUrl, dayAfterTomorrow, WeatherFormatter.WeatherIconSize.NORMAL, screenDensity)

        loadingView?.setFirstColumn(resources.getString(R.string.today), WeatherFormatter.formatTemperatureRange(context, today.temperature, temperatureFormatter, false)) { openOoi() }
        loadingView?.setSecondColumn(resources.getString(R.string.tomorrow), WeatherFormatter.formatTemperatureRange(context, tomorrow.temperature, temperatureFormatter, false)) { openOoi() }
        // Only the third column takes its label from the forecast day's own title; the first two
        // use fixed strings.
        loadingView?.setThirdColumn(forecast.days[2].title, WeatherFormatter.formatTemperatureRange(context, dayAfterTomorrow.temperature, temperatureFormatter, false)) { openOoi() }

        loadingView?.setActionButton(resources.getString(R.string.forecast)) { openOoi() }
        loadingView?.setOnClickListener { openOoi() }
    }

    private fun openOoi() {
        // Without an id, nothing is navigated.
        ooiId?.also { delegate.navigate(WeatherModuleFragment.newInstance(it, ooiType), null) }
    }

    companion object Factory {
        @JvmStatic
        fun create(ooiId: String, ooiType: OoiType) = WeatherFragment().apply {
            arguments = Bundle().apply {
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
            }
        }
    }
}
