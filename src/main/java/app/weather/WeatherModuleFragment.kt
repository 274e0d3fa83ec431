/*
 * Shows the weather forecast for one point of interest, whose id and type arrive as fragment
 * arguments. onCreate reads those arguments and builds the formatters, and onCreateView inflates
 * the layout and caches every view reference. onActivityCreated then asks the view model for the
 * forecast and observes it. onForecastLoaded sends each result either to the error state or to
 * showForecast, which fills the current-conditions block and the three graphs, then rebuilds the
 * per-day rows. Swipe-to-refresh and the reload button only call back into the view model, and
 * updateLoadingState switches between the loading view and the scrolling content.
 */
package app.weather

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.avalanche.WeatherFormatter
import colors.ColorResolver
import formatting.AltitudeFormatter
import formatting.DateFormatter
import formatting.PercentFormatter
import formatting.SpeedFormatter
import formatting.TemperatureFormatter
import formatting.TextFormatter
import formatting.TimeFormatter
import text.LocaleHolder
import strings.StringTemplate
import app.ui.binding.LayoutHolder
import display.DensityUtils
import html.HtmlParser
import display.ScreenDensity
import app.viewmodel.WeatherViewModel

import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState

import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Lifecycle order matters: the lateinit formatters exist only after onCreate, and the view fields
 * stay null until onCreateView. Because every view access uses a safe call, showForecast quietly
 * skips any view that is missing.
 */
class WeatherModuleFragment : ToolbarFragment() {
    /**
     * Obtained with ViewModelProvider(this), so the view model is scoped to this fragment and kept
     * across configuration changes instead of being recreated with the fragment.
     */
    private lateinit var viewModel: WeatherViewModel

    /**
     * Set in onCreateView. showForecast uses it to look up the tour start-point text on each call.
     */
    private var rootView: View? = null

    /**
     * Null when the "ooi_id" argument is absent. In that case onActivityCreated starts no load and
     * tapping a day row does nothing.
     */
    private var ooiId: String? = null
    /**
     * Stays OTHER unless a valid type was passed. Only TOUR makes showForecast show the
     * start-point altitude.
     */
    private var ooiType: OoiType = OoiType.OTHER
    private var screenDensity: ScreenDensity = ScreenDensity.DEFAULT

    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: TimeFormatter
    private lateinit var percentFormatter: PercentFormatter
    private lateinit var speedFormatter: SpeedFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    /**
     * Read once from a resource boolean. It decides which side of a day's precipitation text gets
     * the snowflake drawable.
     */
    private var rightToLeft: Boolean = false

    private var currentContainer: ConstraintLayout? = null
    private var currentIcon: ImageView? = null
    private var currentTemperature: TextView? = null

    private var dayContainer: LinearLayout? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null

    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    private var windText: TextView? = null
    private var precipitationText: TextView? = null
    private var cloudCoverText: TextView? = null

    private var windDirectionIcon: ImageView? = null
    private var precipitationIcon: ImageView? = null
    /**
     * The layout's own precipitation drawable, saved before showForecast can replace it with a
     * snowflake, so a later forecast with rain can restore it.
     */
    private var precipitationDefaultIcon: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rightToLeft = resources.getBoolean(NavigationR.bool.is_right_to_left)
        ooiId = arguments?.getString("ooi_id")
        // The as? cast turns both a missing value and a non-OoiType value into null, which then
        // falls back to OTHER; this also covers a null type stored by newInstance.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: OoiType.OTHER
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        screenDensity = ScreenDensity.fromResources(resources)
        // One TextFormatter is created per fragment instance, and its formatters are reused on
        // every showForecast call.
        TextFormatter.create(requireContext()).let {
            altitudeFormatter = it.altitudeFormatter()
            temperatureFormatter = it.temperatureFormatter()
            dateFormatter = it.dateFormatter()
            timeFormatter = it.timeFormatter()
            percentFormatter = it.percentFormatter()
            speedFormatter = it.speedFormatter()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView is assigned inside also, before the findViewById calls below run against it.
        val holder = LayoutHolder.inflate(R.layout.fragment_weather_module, inflater, container).also {
            rootView = it.view
        }
        setupToolbar(rootView?.findViewById<Toolbar>(R.id.toolbar))

        rootView?.apply {
            currentContainer = findViewById(R.id.weather_module_current_container)
            currentIcon = findViewById(R.id.weather_module_current_icon)
            currentTemperature = findViewById(R.id.weather_module_current_temperature)

            dayContainer = findViewById(R.id.weather_module_day_container)

            refreshLayout = findViewById(R.id.swipe_refresh_layout)
            loadingStateView = findViewById(R.id.loading_state)

            temperatureGraph = findViewById(R.id.temperature_weather_graph)
            precipitationGraph = findViewById(R.id.precipitation_weather_graph)
            snowfallHint = findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = findViewById(R.id.sunshine_weather_graph)

            cloudCoverText = findViewById(R.id.text_cloud_cover)
            precipitationText = findViewById(R.id.text_precipitation)
            windText = findViewById(R.id.text_wind)

            precipitationIcon = findViewById(R.id.ic_precipitation)
            // Captured right after lookup, while the view still shows the layout's default icon.
            precipitationDefaultIcon = precipitationIcon?.drawable
            windDirectionIcon = findViewById(R.id.ic_wind_direction)
        }

        // Sets the pull distance that triggers a refresh, given as 180 and scaled to pixels for
        // the current screen.
        refreshLayout?.setDistanceToTriggerSync(DensityUtils.toPixels(requireContext(), 180f))
        // A swipe keeps the content visible and shows only the spinner, while a retry from the
        // loading view hides the content (see updateLoadingState).
        refreshLayout?.setOnRefreshListener {
            reloadForecast()
        }

        loadingStateView?.setOnReloadClickListener {
            retryLoading()
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The loading view is switched to BUSY only when there is an id to load.
        ooiId?.let { id ->
            updateLoadingState(LoadingState.BUSY)
            // This observer is the only caller of onForecastLoaded. reloadForecast and
            // retryLoading never subscribe again; they only call into the view model.
            viewModel.loadForecast(id).observe(lifecycleOwner) {
                onForecastLoaded(it)
            }
        }
    }

    /**
     * A null forecast means failure and switches to ERRONEOUS without touching the shown data. A
     * non-null one sets IDLE first, which makes the content visible, and then fills it. Either way
     * updateLoadingState stops the refresh spinner.
     */
    private fun onForecastLoaded(forecast: WeatherForecast?) {
        forecast?.apply {
            updateLoadingState(LoadingState.IDLE)
            showForecast(this)
        } ?: run {
            updateLoadingState(LoadingState.ERRONEOUS)
        }
    }

    /**
     * Calls requireContext many times, so it must only run while the fragment is attached. It can
     * run repeatedly, so every view it changes is set explicitly on each call.
     */
    fun showForecast(weatherForecast: WeatherForecast) {
        WeatherFormatter.loadForecastIcon(
            requireContext(),
            currentIcon,
            weatherForecast.iconBaseUrl,
            weatherForecast.current,
            WeatherFormatter.WeatherIconSize.LARGE,
            screenDensity
        )

        // toInt truncates toward zero: a high of 3.9 shows as 3 and -0.7 shows as 0.
        currentTemperature?.text =
            temperatureFormatter.format(weatherForecast.current.temperature.high.toInt()).toText()

        temperatureGraph?.setData(weatherForecast)
        precipitationGraph?.setData(weatherForecast)
        sunshineGraph?.setData(weatherForecast)

        precipitationHint?.text = HtmlParser.parse(getString(NavigationR.string.weather_precipitation_probability))

        snowfallUnit?.text = altitudeFormatter.snowfallUnitText()
        rainfallUnit?.text = altitudeFormatter.rainfallUnitText()

        // Snowfall, or no precipitation at all below freezing: show the snow amount and a snowflake
        if (weatherForecast.current.precipitation.snow > 0
            || weatherForecast.current.precipitation.snow == 0.0 && weatherForecast.current.precipitation.rain == 0.0 && weatherForecast.current.temperature.high.toInt() < 0
        ) {
            // The snow branch is chosen for any snow, or when both snow and rain are exactly 0.0
            // and the truncated high is below zero. For example, snow 0, rain 0 and high -2.5
            // truncate to -2, so a snowflake and a zero snowfall amount are shown; with a high of
            // -0.5 the value truncates to 0 and the rain branch runs instead.
            precipitationText?.text =
                StringTemplate.create(requireContext(), NavigationR.string.low_to_high)
                    .withArg(percentFormatter.format(weatherForecast.current.precipitation.probability).toText())
                    .withArg(altitudeFormatter.formatSnowfall(weatherForecast.current.precipitation.snow))
                    .build()
            // Replaces the layout's default precipitation icon for this forecast.
            precipitationIcon?.setImageDrawable(
                ColorResolver.getDrawable(
                    requireContext(),
                    R.drawable.ic_snowflake_alt75
                )
            )

        } else {
            precipitationText?.text =
                StringTemplate.create(requireContext(), NavigationR.string.low_to_high)
                    .withArg(percentFormatter.format(weatherForecast.current.precipitation.probability).toText())
                    .withArg(altitudeFormatter.formatRainfall(weatherForecast.current.precipitation.rain))
                    .build()
            // Restores the saved default, since the same view lives on across refreshes and may
            // still hold a snowflake from an earlier forecast.
            precipitationIcon?.setImageDrawable(precipitationDefaultIcon)
        }

        cloudCoverText?.text = percentFormatter.format(weatherForecast.current.clouds.coverage).toText()
        // Unlike most texts here, the wind speed is rendered with the currently held locale.
        windText?.text = speedFormatter.format(weatherForecast.current.wind.speed).toText(LocaleHolder.current())

        // The when covers a null direction plus all eight compass values. Null gets a generic wind
        // icon, and each direction gets its own arrow drawable.
        val windDirectionDrawable = when (weatherForecast.current.wind.direction) {
            null -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_wind75
            )
            Exposition.NORTH -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_up75
            )
            Exposition.NORTH_EAST -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_up_right75
            )
            Exposition.EAST -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_right75
            )
            Exposition.SOUTH_EAST -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_down_right75
            )
            Exposition.SOUTH -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_down75
            )
            Exposition.SOUTH_WEST -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_down_left75
            )
            Exposition.WEST -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_left75
            )
            Exposition.NORTH_WEST -> ColorResolver.getDrawable(
                requireContext(),
                R.drawable.ic_arrow_up_left75
            )
        }
        windDirectionIcon?.setImageDrawable(windDirectionDrawable)

        // A NaN altitude counts as unknown. Only tours with a known altitude show the start-point
        // line; every other case hides it.
        if (!weatherForecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            val startPoint = altitudeFormatter.format(weatherForecast.point.altitude)
            val textView = rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)
            textView?.text =
                StringTemplate.create(requireContext(), NavigationR.string.weather_tourStartpoint)
                    .withArg(startPoint)
                    .build()
        } else {
            rootView?.findViewById<View>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
        }

        // These flags gather across all days and are read after the loop to decide which legend
        // hint to hide.
        var containsSnow = false
        var containsRain = false
        // Clears the old rows so a refresh replaces them instead of appending a second set.
        dayContainer?.removeAllViews()
        weatherForecast
            .days
            .forEachIndexed { index, day ->
                containsSnow = containsSnow || day.forecast.precipitation.snow > 0
                containsRain = containsRain || day.forecast.precipitation.rain > 0

                // When the title just repeats the weekday, a formatted date is shown instead; any
                // other title is shown as is.
                val dayText =
                    if (day.title == day.weekday) {
                        dateFormatter.from(day.date).format(163858)
                    } else {
                        day.title
                    }

                // Inflated with a null root, so the row's root layout attributes are ignored and
                // addView later gives it the container's default parameters.
                val container = layoutInflater.inflate(R.layout.view_weather_day_row, null)
                val textView = container.findViewById<TextView>(R.id.weather_module_day_text)
                val iconView = container.findViewById<ImageView>(R.id.weather_module_day_icon)
                val temperatureText =
                    container.findViewById<TextView>(R.id.weather_module_day_temperature)
                val precipitationText =
                    container.findViewById<TextView>(R.id.weather_module_day_precipitation)
                val sunHoursText =
                    container.findViewById<TextView>(R.id.weather_module_day_sun_hours)

                textView.text = dayText

                WeatherFormatter.loadForecastIcon(
                    requireContext(),
                    iconView,
                    weatherForecast.iconBaseUrl,
                    day.forecast,
                    WeatherFormatter.WeatherIconSize.NORMAL,
                    screenDensity
                )

                WeatherFormatter.setTemperatureRange(
                    requireContext(),
                    temperatureText,
                    day.forecast.temperature,
                    temperatureFormatter,
                    true
                )

                // Snowflake next to the probability on snowy days, or dry days below freezing
                if (day.forecast.precipitation.snow > 0
                    || day.forecast.precipitation.probability == 0 && day.forecast.temperature.high.toInt() < 0
                ) {
                    // Unlike the current-conditions check, this uses probability rather than rain.
                    // For example, probability 0 with a high of -3.2 (truncated to -3) gets a
                    // snowflake. Each row is freshly inflated, so non-snow rows need no reset.
                    val drawable = ColorResolver.getDrawable(
                        requireContext(),
                        R.drawable.ic_snowflake_alt75
                    )
                    // In right-to-left layouts the snowflake goes to the right of the text,
                    // otherwise to the left.
                    if (rightToLeft) {
                        precipitationText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                    } else {
                        precipitationText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                    }
                }
                precipitationText.text = percentFormatter.format(day.forecast.precipitation.probability).toText()
                sunHoursText.text = timeFormatter.formatHours(day.forecast.main.hoursOfSun).toLocalizedText(LocaleHolder.current())

                // The index is the day's position in the days list, and it is passed on to the day
                // detail.
                container.setOnClickListener { openDayDetail(index, it) }
                // Weekend rows get a gray background. Rows are new on each call, so other rows
                // need no reset.
                if (day.isWeekend) {
                    container.setBackgroundColor(
                        ColorResolver.getColor(
                            requireContext(),
                            R.color.oa_gray_background
                        )
                    )
                }

                dayContainer?.addView(container)
            }

        // At most one hint is hidden per call. With no snow on any day the snowfall hint goes; the
        // rainfall hint goes only when some day has snow and none has rain. Nothing here makes a
        // hint visible again.
        if (!containsSnow) {
            snowfallHint?.visibility = View.GONE
        } else if (!containsRain) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /**
     * Called from the swipe gesture. The spinner is switched off only in updateLoadingState.
     */
    private fun reloadForecast() {
        refreshLayout?.isRefreshing = true
        viewModel.refresh()
    }

    /**
     * Called from the loading view's reload button. BUSY hides the content until the observer
     * delivers a result.
     */
    private fun retryLoading() {
        updateLoadingState(LoadingState.BUSY)
        viewModel.reload()
    }

    /**
     * The loading view receives every state, but the content is visible only in the two idle
     * states. The spinner is reset whatever the state.
     */
    private fun updateLoadingState(loadingState: LoadingState) {
        loadingStateView?.state = loadingState
        when (loadingState) {
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
                refreshLayout?.visibility = View.VISIBLE
            }
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
                refreshLayout?.visibility = View.GONE
            }
            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE, LoadingState.ERRONEOUS_ICON -> {
                refreshLayout?.visibility = View.GONE
            }
        }

        refreshLayout?.isRefreshing = false
    }

    /**
     * Does nothing without an id. Otherwise it builds the day-detail module for this id, type and
     * day index and hands it to the delegate to show.
     */
    private fun openDayDetail(index: Int, view: View) {
        ooiId?.let {
            delegate.showFragment(
                WeatherForecastModule.FACTORY.create(it, null, ooiType, index),
                null
            )
        }
    }

    companion object Factory {

        /**
         * Stores the title resource id, the id and the type under the keys that onCreate reads;
         * "module_title_id" is not read in this class.
         */
        fun newInstance(ooiId: String, ooiType: OoiType?) = WeatherModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", NavigationR.string.weather_10dayPreview)
                putString("ooi_id", ooiId)
                // A null type is stored as is, and onCreate then maps it to OTHER.
                putSerializable("ooi_type", ooiType)
            }
        }
    }

}
