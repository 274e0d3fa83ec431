/*
 * Shows one day of a point's weather forecast as a page: a header with the date, warnings, sun
 * times and up to three titled top periods, then three graphs and one row per period. create
 * stores the point id, its type and the day index as arguments, and onCreate reads them back,
 * refuses to continue without an id and a day, and builds the view model and formatters.
 * onCreateView keeps references to the views and wires pull-to-refresh and the reload button.
 * onActivityCreated starts loading and observes the forecast, and each value goes through
 * onForecastChanged to bindDay, which uses bindPeriod for the header slots. bindDay reads the
 * formatters set in onCreate and the views kept in onCreateView, so it must not run before both.
 */
package app.weather

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.avalanche.WeatherFormatter
import app.ui.binding.LayoutHolder
import app.viewmodel.WeatherViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import text.LocaleHolder
import formatting.TextFormatter
import formatting.AltitudeFormatter
import formatting.DateFormatter
import formatting.TextFormatter as FormatterProvider
import formatting.PercentFormatter
import formatting.SpeedFormatter
import formatting.TemperatureFormatter
import formatting.TimeFormatter
import display.DensityUtils
import html.HtmlParser
import display.ScreenDensity
import java.util.TimeZone

public class WeatherDayPageFragment : BaseFragment() {

    companion object {
        /**
         * Builds a page for the day at position day in the forecast's day list. Exactly one of the
         * two title keys is written: the given moduleTitle, or the weather string resource id when
         * it is null. The "ooi_id", "ooi_type" and "weather_day" keys must match what onCreate
         * reads, or onCreate fails.
         */
        public fun create(
            ooiId: String,
            moduleTitle: String?,
            ooiType: OoiType,
            day: Int
        ): WeatherDayPageFragment {
            return WeatherDayPageFragment().apply {
                arguments = Bundle().apply {
                    if (moduleTitle != null) {
                        putString("module_title", moduleTitle)
                    } else {
                        putInt("module_title_id", R.string.weather)
                    }
                    putString("ooi_id", ooiId)
                    putSerializable("ooi_type", ooiType)
                    putInt("weather_day", day)
                }
            }
        }
    }

    /**
     * Kept from onCreateView so that bindDay can look up header views by id on every bind; null
     * until the view is created.
     */
    private var rootView: View? = null

    private lateinit var viewModel: WeatherViewModel

    /**
     * Filled from the arguments in onCreate. ooiType stays OTHER when the argument is missing or
     * is not an OoiType, and only TOUR shows the start point altitude. dayIndex -1 means "not
     * given" and is rejected in onCreate.
     */
    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER
    private var dayIndex: Int = -1
    /**
     * Assigned in onCreate from one formatter provider; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var speedFormatter: SpeedFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var percentFormatter: PercentFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: TimeFormatter
    /**
     * Passed to every icon load so that the forecast icons match the screen density.
     */
    private var screenDensity: ScreenDensity = ScreenDensity.DEFAULT
    /**
     * Decides which side of a row's wind and precipitation texts each compound drawable goes on.
     */
    private var isRightToLeft: Boolean = false

    /**
     * Filled in onCreateView. Every use is null-safe, so a view the layout lacks is simply
     * skipped.
     */
    private var currentDateView: TextView? = null
    private var dayContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null
    private var temperatureDivider: AppCompatTextView? = null
    private var temperatureUnderZero: AppCompatTextView? = null
    private var temperatureUnderZeroIcon: AppCompatImageView? = null
    private var weatherGraphs: LinearLayout? = null
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read from resources, so the resource configuration decides the layout direction for the
        // drawables.
        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        // region: gathering data
        ooiId = arguments?.getString("ooi_id")
        // The safe cast keeps the OTHER default when the argument is absent or of another type.
        ooiType = (arguments?.getSerializable("ooi_type") as? OoiType) ?: ooiType
        // The -1 default covers a missing key, and the elvis operator covers a missing arguments
        // bundle; both end in the check below.
        dayIndex = arguments?.getInt("weather_day", -1) ?: -1

        // Throws IllegalArgumentException, so a page built without create's arguments stops here.
        // Day 0 is valid; only the -1 sentinel fails.
        require(ooiId != null && dayIndex != -1) {
            "WeatherDayModuleFragment needs an ooi and day to be initialized correctly"
        }

        // Scoped to this fragment, so each day page gets its own view model, which outlives
        // configuration changes.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        screenDensity = ScreenDensity.fromResources(resources)

        // The factory methods come from the provider, while the qualified receiver makes the
        // assignments go to the fragment's fields.
        FormatterProvider.create(requireContext()).apply {
            this@WeatherDayPageFragment.temperatureFormatter = temperatureFormatter()
            this@WeatherDayPageFragment.speedFormatter = speedFormatter()
            this@WeatherDayPageFragment.altitudeFormatter = altitudeFormatter()
            this@WeatherDayPageFragment.dateFormatter = dateFormatter()
            this@WeatherDayPageFragment.timeFormatter = timeFormatter()
            this@WeatherDayPageFragment.percentFormatter = percentFormatter()
        }
        // endregion
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(
            AppR.layout.fragment_weather_day_page, inflater, container
        )
        // Stored so that bindDay can find header views later; the same view is returned at the end
        // of this method.
        rootView = layoutHolder.view


        // region: keeping references to the views we need to update
        rootView?.let { view ->
            currentDateView = view.findViewById(AppR.id.weather_current_date)
            dayContainer = view.findViewById(AppR.id.weather_module_day_container)

            swipeRefreshLayout = view.findViewById(AppR.id.swipe_refresh_layout)

            loadingStateView = view.findViewById(AppR.id.loading_state)
            temperatureGraph = view.findViewById(AppR.id.temperature_weather_graph)
            temperatureDivider = view.findViewById(AppR.id.temperature_divider)
            temperatureUnderZero = view.findViewById(AppR.id.temperature_underneath_zero)
            temperatureUnderZeroIcon = view.findViewById(AppR.id.icon_temperature_underneath_zero)
            weatherGraphs = view.findViewById(AppR.id.weather_graphs)

            precipitationGraph = view.findViewById(AppR.id.precipitation_weather_graph)
            snowfallHint = view.findViewById(AppR.id.weather_precipitation_snowfall_hint)
            rainfallHint = view.findViewById(AppR.id.weather_precipitation_rainfall_hint)
            snowfallUnit = view.findViewById(AppR.id.weather_precipitation_snowfall_unit)
            rainfallUnit = view.findViewById(AppR.id.weather_precipitation_rainfall_unit)
            precipitationHint = view.findViewById(AppR.id.weather_precipitation_hint)

            sunshineGraph = view.findViewById(AppR.id.sunshine_weather_graph)
        }
        // endregion

        swipeRefreshLayout?.run {
            // The pull distance is given in dp and converted to pixels, so the gesture needs the
            // same physical distance on every density.
            setDistanceToTriggerSync(
                DensityUtils.dpToPx(requireContext(), 180f)
            )
            // A pull starts refreshForecast, which keeps the content visible while new data loads.
            setOnRefreshListener {
                refreshForecast()
            }
        }

        loadingStateView?.run {
            // Unlike a pull, the reload button switches to BUSY, which hides the content, before
            // reloading.
            setOnReloadClickListener { onReloadClicked(it) }
        }

        return layoutHolder.view
    }

    /**
     * Loading starts only after the view exists, because each observed value is bound straight
     * into the views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY is set before observing, so the loading view shows and the content stays hidden
        // until the first value arrives.
        ooiId?.let { id ->
            setLoadingState(LoadingStateView.LoadingState.BUSY)
            viewModel.loadForecast(id).observe(observerLifecycleOwner()) { forecast ->
                onForecastChanged(forecast)
            }
        }
    }

    /**
     * Binds the given weather forecast to the currently displayed module. If no forecast was passed,
     * shows an error state.
     *
     * @param forecast the forecast to bind or null if an error occurred
     */
    private fun onForecastChanged(forecast: WeatherForecast?) {
        // A non-null value is bound; null switches to the error state, which also hides the
        // content (see setLoadingState).
        if (forecast != null) {
            setLoadingState(LoadingStateView.LoadingState.IDLE)
            bindDay(forecast)
        } else {
            setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
        }
    }

    /**
     * Initiates a refresh of the forecast.
     */
    private fun refreshForecast() {
        // The spinner stays on until the next value passes through setLoadingState, which always
        // clears it.
        swipeRefreshLayout?.isRefreshing = true
        viewModel.refresh()
    }

    /**
     * Handler called when the reload button was clicked.
     *
     * @param view the button, not used here.
     */
    public fun onReloadClicked(view: View) {
        // Hides the content and shows the busy state; the reloaded value then arrives through the
        // observer set up in onActivityCreated.
        setLoadingState(LoadingStateView.LoadingState.BUSY)
        viewModel.reload()
    }

    /**
     * Syncs the swipe refresh layout's visibility according to the loading state.
     *
     * @param state the current loading state.
     */
    private fun setLoadingState(state: LoadingStateView.LoadingState) {
        loadingStateView?.setState(state)

        // Only the two IDLE states show the content. Busy and error states hide it, leaving the
        // loading view alone on screen.
        when (state) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE,
            LoadingStateView.LoadingState.ERRONEOUS_ICON -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
        }

        // Cleared in every state, so a refresh that ends in an error also stops the spinner.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Binds the given weather day to the views.
     *
     * @param weatherForecast The weather forecast to bind.
     */
    private fun bindDay(weatherForecast: WeatherForecast) {
        // The forecast must have at least dayIndex + 1 days, or this throws
        // IndexOutOfBoundsException.
        val day = weatherForecast.days[dayIndex]

        // Fewer than three periods hide all graphs; the rest of the page is still bound below.
        if (day.periods.size < 3) {
            weatherGraphs?.visibility = View.GONE
        } else {
            weatherGraphs?.visibility = View.VISIBLE
            // Adds the previous day's last and the next day's first period
            val periods = CollectionUtils.safeCopy(day.periods).also {
                if (dayIndex >= 1) {
                    weatherForecast.days[dayIndex - 1].periods.lastOrNull()?.let { previousPeriod ->
                        it.add(0, previousPeriod)
                    }
                }
                if (dayIndex < weatherForecast.days.size - 1) {
                    weatherForecast.days[dayIndex + 1].periods.firstOrNull()?.let { nextPeriod ->
                        it.add(nextPeriod)
                    }
                }
            }
            // Only the period list differs from day. The temperature and precipitation graphs get
            // this padded day, while the sunshine graph gets the plain day.
            val extendedDay = day.newBuilder()
                .periods(periods)
                .build()

            temperatureGraph?.setData(extendedDay)
            precipitationGraph?.setData(extendedDay)
            sunshineGraph?.setData(day)
            precipitationHint?.text = HtmlParser.parse(
                getString(R.string.weather_precipitation_probability)
            )
            // The below-zero hint and the divider are always hidden while graphs are shown.
            temperatureUnderZero?.visibility = View.GONE
            temperatureUnderZeroIcon?.visibility = View.GONE
            temperatureDivider?.visibility = View.GONE
        }

        // Set whether or not the graphs are visible.
        snowfallUnit?.text = altitudeFormatter.snowfallUnitText()
        rainfallUnit?.text = altitudeFormatter.rainfallUnitText()

        // Every time on this page is shown in the device's default time zone.
        val timeZoneId = TimeZone.getDefault().id

        // The first two days use fixed words; later days use a formatted date.
        currentDateView?.text = when (dayIndex) {
            0 -> resources.getString(R.string.today)
            1 -> resources.getString(R.string.tomorrow)
            else -> dateFormatter.formatDate(day.date).format(65558)
        }

        // Shown again on each bind, because the end of a previous bind hides it when no period has
        // a title.
        rootView?.findViewById<ConstraintLayout>(AppR.id.weather_period_top)?.setVisibility(View.VISIBLE)

        // The wrapper is hidden first. Each of the two checks below can show it again, so it is
        // visible when at least one warning applies.
        rootView?.findViewById<LinearLayout>(AppR.id.weather_module_danger_wrapper)?.setVisibility(View.GONE)
        if (day.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
            rootView?.findViewById<LinearLayout>(AppR.id.weather_module_danger_wrapper)?.setVisibility(View.VISIBLE)
            rootView?.findViewById<TextView>(AppR.id.weather_module_danger_thunderstorm)
                ?.setVisibility(View.VISIBLE)
        } else {
            rootView?.findViewById<TextView>(AppR.id.weather_module_danger_thunderstorm)
                ?.setVisibility(View.GONE)
        }

        if (day.forecast.wind.strength == Importance.EXTREME) {
            rootView?.findViewById<LinearLayout>(AppR.id.weather_module_danger_wrapper)?.setVisibility(View.VISIBLE)
            rootView?.findViewById<TextView>(AppR.id.weather_module_danger_storm)?.setVisibility(View.VISIBLE)
        } else {
            rootView?.findViewById<TextView>(AppR.id.weather_module_danger_storm)?.setVisibility(View.GONE)
        }

        // A NaN altitude counts as unknown. Only tours show the start point altitude; every other
        // case hides the view.
        if (!weatherForecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            rootView?.findViewById<TextView>(AppR.id.weather_module_tour_start_point)?.text =
                TextFormatter
                    .from(requireContext(), R.string.weather_tourStartpoint)
                    .withValue(
                        altitudeFormatter.formatAltitude(
                            weatherForecast.point.altitude
                        )
                    )
                    .build()
        } else {
            rootView?.findViewById<TextView>(AppR.id.weather_module_tour_start_point)?.visibility = View.GONE
        }

        // The condition text comes from the day's icon code.
        rootView?.findViewById<TextView>(AppR.id.weather_current_period)?.text =
            resources.getString(WeatherFormatter.getWeatherCodeTextRes(day.forecast.icon.code))

        rootView?.findViewById<TextView>(AppR.id.weather_module_day_sunrise)?.text =
            dateFormatter.formatTime(
                day.forecast.astronomy.sunrise, timeZoneId
            ).format(DateUtils.FORMAT_SHOW_TIME)

        rootView?.findViewById<TextView>(AppR.id.weather_module_day_sunset)?.text =
            dateFormatter.formatTime(day.forecast.astronomy.sunset, timeZoneId).format(DateUtils.FORMAT_SHOW_TIME)

        rootView?.findViewById<TextView>(AppR.id.weather_module_day_sun)?.text =
            timeFormatter.formatHours(day.forecast.main.hoursOfSun).toText()

        // Clears the rows of an earlier bind, so that a refresh does not add them twice.
        dayContainer?.removeAllViews()

        // Flags that become 1 once any period has rain or snow above zero; at the end they decide
        // whether each hint stays.
        var showRainfallHint = 0
        var showSnowfallHint = 0
        // Counts the header slots filled so far. Only periods with a non-empty title take a slot.
        // With titles [null, "Morning", "Noon", "Evening", "Night"], Morning takes slot 0, Noon
        // slot 1 and Evening slot 2, and Night gets none because the count has reached 3.
        var periodIndex = 0
        day.periods.forEach { period ->

            if (period.forecast.precipitation.snow > 0) {
                showSnowfallHint = 1
            }
            if (period.forecast.precipitation.rain > 0) {
                showRainfallHint = 1
            }

            val forecast = period.forecast
            // Inflated with no parent and added to dayContainer at the end of this iteration.
            // Every period also gets a row, whether or not it filled a header slot.
            val periodView = layoutInflater.inflate(AppR.layout.view_weather_period_row, null)

            // The slot to fill is the current count, not the period's position in the list, so
            // untitled periods leave no gaps in the header.
            if (periodIndex < 3) {
                period.title?.takeIf { it.isNotEmpty() }?.let {
                    when (periodIndex) {
                        0 -> bindPeriod(
                            period,
                            weatherForecast.iconBaseUrl,
                            rootView?.findViewById(AppR.id.weather_period_top_first_title),
                            rootView?.findViewById(AppR.id.weather_period_top_first_icon),
                            rootView?.findViewById(AppR.id.weather_period_top_first_temperature),
                            rootView?.findViewById(AppR.id.weather_period_top_first_temperature_chill),
                            rootView?.findViewById(AppR.id.weather_period_top_first_snow_line)
                        )
                        1 -> bindPeriod(
                            period,
                            weatherForecast.iconBaseUrl,
                            rootView?.findViewById(AppR.id.weather_period_top_second_title),
                            rootView?.findViewById(AppR.id.weather_period_top_second_icon),
                            rootView?.findViewById(AppR.id.weather_period_top_second_temperature),
                            rootView?.findViewById(AppR.id.weather_period_top_second_temperature_chill),
                            rootView?.findViewById(AppR.id.weather_period_top_second_snow_line)
                        )
                        2 -> bindPeriod(
                            period,
                            weatherForecast.iconBaseUrl,
                            rootView?.findViewById(AppR.id.weather_period_top_third_title),
                            rootView?.findViewById(AppR.id.weather_period_top_third_icon),
                            rootView?.findViewById(AppR.id.weather_period_top_third_temperature),
                            rootView?.findViewById(AppR.id.weather_period_top_third_temperature_chill),
                            rootView?.findViewById(AppR.id.weather_period_top_third_snow_line)
                        )
                    }
                    periodIndex++
                }
            }

            val periodStart = periodView.findViewById<TextView>(AppR.id.weather_module_period_start)
            val periodEnd = periodView.findViewById<TextView>(AppR.id.weather_module_period_end)
            val periodIcon = periodView.findViewById<ImageView>(AppR.id.weather_module_period_icon)
            val periodTemperature = periodView.findViewById<TextView>(AppR.id.weather_module_period_temperature)
            val periodWind = periodView.findViewById<TextView>(AppR.id.weather_module_period_wind)
            val periodSunHours = periodView.findViewById<TextView>(AppR.id.weather_module_period_sun_hours)
            val periodPrecipitation = periodView.findViewById<TextView>(AppR.id.weather_module_period_precipitation)

            // Start and end show times only, in the device time zone read above.
            periodStart.text = dateFormatter.formatTime(period.begin, timeZoneId).format(DateUtils.FORMAT_SHOW_TIME)

            periodEnd.text = dateFormatter.formatTime(period.end, timeZoneId).format(DateUtils.FORMAT_SHOW_TIME)

            WeatherFormatter.loadForecastIcon(
                requireContext(),
                periodIcon,
                weatherForecast.iconBaseUrl,
                forecast,
                WeatherFormatter.WeatherIconSize.NORMAL,
                screenDensity
            )

            // The high temperature is truncated toward zero, so -0.7 is shown as 0.
            WeatherFormatter.setTemperatureDegree(
                periodTemperature, requireContext(), forecast.temperature.high.toInt(), temperatureFormatter, true
            )

            periodWind.text = speedFormatter.formatSpeed(forecast.wind.speed).toText()

            // Maps each of the eight directions to an arrow drawable, and a missing direction to
            // the plain wind icon.
            val windArrowDrawable = when (forecast.wind.direction) {
                Exposition.NORTH -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_up75)
                Exposition.NORTH_EAST -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_up_right75)
                Exposition.EAST -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_right75)
                Exposition.SOUTH_EAST -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_down_right75)
                Exposition.SOUTH -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_down75)
                Exposition.SOUTH_WEST -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_down_left75)
                Exposition.WEST -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_left75)
                Exposition.NORTH_WEST -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_arrow_up_left75)
                null -> ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_wind75)
            }
            // A second icon appears only for extreme wind; otherwise that side stays empty.
            val windIndicatorDrawable = if (forecast.wind.strength == Importance.EXTREME) {
                ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_wind75)
            } else {
                null
            }

            // In right-to-left layouts the arrow moves to the right side and the extreme wind icon
            // to the left, the mirror of the left-to-right case.
            if (isRightToLeft) {
                periodWind.setCompoundDrawablesWithIntrinsicBounds(
                    windIndicatorDrawable,
                    null,
                    windArrowDrawable,
                    null
                )
            } else {
                periodWind.setCompoundDrawablesWithIntrinsicBounds(
                    windArrowDrawable,
                    null,
                    windIndicatorDrawable,
                    null
                )
            }

            periodSunHours.text =
                timeFormatter.formatHours(forecast.main.hoursOfSun).toText()

            // Uses the snow format when snow is above zero, or when there is no rain or snow and
            // the truncated high is below zero. For snow 0, rain 0 and high -2.3, the truncated
            // value -2 picks this branch and shows the probability with a snowfall of 0. A high of
            // -0.5 truncates to 0 and shows rain instead.
            if ((forecast.precipitation.snow > 0) || (forecast.precipitation.snow == 0.0 && forecast.precipitation.rain == 0.0 && forecast.temperature.high.toInt() < 0)) {
                periodPrecipitation.text = TextFormatter
                    .from(requireContext(), R.string.low_to_high)
                    .withValue(percentFormatter.formatPercent(forecast.precipitation.probability).toText())
                    .withSecondValue(altitudeFormatter.formatSnowfall(forecast.precipitation.snow))
                    .build()
                // The snowflake icon is put on the left, or on the right in right-to-left layouts.
                // The rain branch sets no icon.
                val snowFallDrawable = ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_snowflake_alt75)

                if (isRightToLeft) {
                    periodPrecipitation.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        snowFallDrawable,
                        null
                    )
                } else {
                    periodPrecipitation.setCompoundDrawablesWithIntrinsicBounds(
                        snowFallDrawable,
                        null,
                        null,
                        null
                    )
                }
            } else {
                periodPrecipitation.text = TextFormatter
                    .from(requireContext(), R.string.low_to_high)
                    .withValue(percentFormatter.formatPercent(forecast.precipitation.probability).toText())
                    .withSecondValue(altitudeFormatter.formatRainfall(forecast.precipitation.rain))
                    .build()
            }

            dayContainer?.addView(periodView)
        }

        // If no period has a title, the top periods header is hidden. Otherwise the chill and snow line
        // views of the unused headers are hidden.
        if (periodIndex == 0) {
            rootView?.findViewById<ConstraintLayout>(AppR.id.weather_period_top)?.visibility = View.GONE
        } else {
            for (i in periodIndex until 4) {
                when (i) {
                    0 -> {
                        rootView?.findViewById<View>(AppR.id.weather_period_top_first_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(AppR.id.weather_period_top_first_snow_line)?.visibility =
                            View.GONE
                    }
                    1 -> {
                        rootView?.findViewById<View>(AppR.id.weather_period_top_second_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(AppR.id.weather_period_top_second_snow_line)?.visibility =
                            View.GONE
                    }
                    2 -> {
                        rootView?.findViewById<View>(AppR.id.weather_period_top_third_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(AppR.id.weather_period_top_third_snow_line)?.visibility =
                            View.GONE
                    }
                }
            }
        }

        // A hint is only ever hidden here, when no period had that kind of precipitation.
        if (showSnowfallHint == 0) {
            snowfallHint?.visibility = View.GONE
        }
        if (showRainfallHint == 0) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /**
     * Binds the data of a period to the given header views.
     *
     * @param period the period to bind
     */
    public fun bindPeriod(
        period: Period,
        iconBaseUrl: String,
        titleView: TextView?,
        iconView: ImageView?,
        temperatureView: TextView?,
        temperatureChilledView: TextView?,
        snowLineView: TextView?
    ) {
        // Any of the views may be null; each step skips a missing view.
        titleView?.text = period.title
        iconView?.run {
            // Header slots use the large icon size, while the rows use the normal size.
            WeatherFormatter.loadForecastIcon(
                requireContext(),
                this,
                iconBaseUrl,
                period.forecast,
                WeatherFormatter.WeatherIconSize.LARGE,
                screenDensity
            )
            // The condition text also serves as the icon's accessibility description.
            contentDescription = requireContext().getString(
                WeatherFormatter.getWeatherCodeTextRes(period.forecast.icon.code)
            )
        }
        WeatherFormatter.setTemperatureDegree(
            temperatureView, requireContext(), period.forecast.temperature.high.toInt(), temperatureFormatter, true
        )

        // Without a wind chill value, the truncated high temperature is shown in its place.
        if (period.forecast.temperature.chill != null) {
            temperatureChilledView?.text = WeatherFormatter.formatTemperature(
                period.forecast.temperature.chill.toInt(),
                temperatureFormatter
            )
        } else {
            temperatureChilledView?.text = WeatherFormatter.formatTemperature(
                period.forecast.temperature.high.toInt(),
                temperatureFormatter
            )
        }

        // Only a snow line above zero is shown. Its accessibility description joins the snow line
        // label with the formatted altitude, for example the label followed by the text shown in
        // the view.
        if (period.forecast.precipitation.snowLine > 0) {
            snowLineView?.visibility = View.VISIBLE
            snowLineView?.text = altitudeFormatter.formatSnowLine(
                period.forecast.precipitation.snowLine
            )
            snowLineView?.contentDescription = requireContext().getString(R.string.weather_snowLine) +
                " " +
                snowLineView.text
        } else {
            snowLineView?.visibility = View.GONE
        }
    }
}
