/*
 * Formats forecast data for display: temperature text, a range with an optionally bold high value,
 * a color band for a single temperature, a description string for each icon code and the icon
 * image URL. The set* and load* methods work on views and do nothing useful on a null view; they
 * delegate to the format*, build* and get* helpers, which only read resources and the given
 * formatter. All temperature text goes through the supplied TemperatureFormatter. The range is
 * produced as HTML so the high value can be wrapped in strong tags, which is why
 * setTemperatureRange renders it via TextViewHelper.setHtmlText. Loading an icon sets its content
 * description before starting the image request.
 */
package app.avalanche

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import formatting.TemperatureFormatter
import formatting.TextFormatter
import display.ScreenDensity
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon
import com.zendelix.sdk.objects.weather.Temperature
import com.zendelix.sdk.utils.UriBuilder
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.TextViewHelper

internal object WeatherFormatter {

    /**
     * Each size value becomes part of the icon file name in buildIconUrl, so it must match a size
     * the icon server offers.
     */
    enum class WeatherIconSize(val size: Int) {
        NORMAL(100),
        MEDIUM(125),
        LARGE(150)
    }

    /**
     * Renders the low-to-high range into the view as HTML; nothing happens when the view is null.
     */
    fun setTemperatureRange(
        context: Context,
        temperatureTextView: TextView?,
        temperature: Temperature,
        temperatureFormatter: TemperatureFormatter,
        markHighAsBold: Boolean
    ) {
        if (temperatureTextView == null) {
            return
        }
        val tempRange = formatTemperatureRange(context, temperature, temperatureFormatter, markHighAsBold)

        TextViewHelper.setHtmlText(temperatureTextView, tempRange)
    }

    /**
     * A missing formatter yields empty text, which hides the view instead of showing a blank
     * label.
     */
    fun setTemperatureDegree(
        temperatureView: TextView?,
        context: Context,
        temperatureInDegree: Int,
        temperatureFormatter: TemperatureFormatter?,
        colorTemperature: Boolean
    ) {
        val temperature = formatTemperature(temperatureInDegree, temperatureFormatter)
        // The success path sets only text and color, never visibility, so a view that an earlier
        // call set to GONE stays gone.
        if (temperature != "" && temperatureView != null) {
            temperatureView.text = temperature

            // Bands by whole degrees: -1 uses the below-zero color, 0 and 14 the low color, 15 and
            // 29 the mid color, and 30 or above the high color.
            if (colorTemperature) {
                temperatureView.setTextColor(
                    when {
                        temperatureInDegree < 0 -> ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
                        temperatureInDegree in 0..14 -> ContextCompat.getColor(context, R.color.weather_temperature_low)
                        temperatureInDegree in 15..29 -> ContextCompat.getColor(context, R.color.weather_temperature_mid)
                        else -> ContextCompat.getColor(context, R.color.weather_temperature_high)
                    }
                )
            }
        } else {
            // Also reached when the view is null; the safe call then does nothing.
            temperatureView?.visibility = View.GONE
        }
    }

    /**
     * Loads the icon for a forecast.
     *
     * @param context           The context to use
     * @param weatherDescView   The view where the icon is loaded into
     * @param iconBaseUrl       The base URL of the weather icons
     * @param forecast          The [Forecast] for which an icon is to be loaded
     * @param size              Icon size
     * @param density           Variant appended to the icon file name
     */
    fun loadForecastIcon(
        context: Context,
        weatherDescView: ImageView?,
        iconBaseUrl: String,
        forecast: Forecast,
        size: WeatherIconSize,
        density: ScreenDensity
    ) {
        if (weatherDescView == null) {
            return
        }

        // The content description is derived from the same icon code that the URL is built from,
        // so the text and the picture stay consistent.
        val weatherCode = forecast.icon.code
        weatherDescView.contentDescription = context.getString(getWeatherCodeTextRes(weatherCode))

        // The URL is handed to OAGlide, which loads the image into the view.
        val url = buildIconUrl(iconBaseUrl, forecast, size, density)
        OAGlide.with(context)
            .load(url)
            .into(weatherDescView)
    }

    /**
     * The when has no else branch, so a new Icon.Code constant fails compilation until it is
     * mapped here. Day and night variants share one string except SUNNY and SUNNY_NIGHT, which
     * have separate texts.
     */
    fun getWeatherCodeTextRes(weatherCode: Icon.Code): Int {
        return when (weatherCode) {
            Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE, Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightRainDrizzle
            Icon.Code.CLOUD_BRIGHT_RAIN_EASY, Icon.Code.CLOUD_BRIGHT_RAIN_EASY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightRainEasy
            Icon.Code.CLOUD_BRIGHT_RAIN_HARD, Icon.Code.CLOUD_BRIGHT_RAIN_HARD_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightRainHard
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY, Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightRainSnowEasy
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD, Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightRainSnowHard
            Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE, Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightSnowDrizzle
            Icon.Code.CLOUD_BRIGHT_SNOW_EASY, Icon.Code.CLOUD_BRIGHT_SNOW_EASY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightSnowEasy
            Icon.Code.CLOUD_BRIGHT_SNOW_HARD, Icon.Code.CLOUD_BRIGHT_SNOW_HARD_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudBrightSnowHard
            Icon.Code.CLOUD_THUNDER_RAIN, Icon.Code.CLOUD_THUNDER_RAIN_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudThunderRain
            Icon.Code.CLOUD_THUNDER_RAIN_SNOW, Icon.Code.CLOUD_THUNDER_RAIN_SNOW_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudThunderRainSnow
            Icon.Code.CLOUD_THUNDER_SNOW, Icon.Code.CLOUD_THUNDER_SNOW_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudThunderSnow
            Icon.Code.CLOUDY_BRIGHT, Icon.Code.CLOUDY_BRIGHT_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_CloudyBright
            Icon.Code.SUN_BRIGHT_CLOUD, Icon.Code.SUN_BRIGHT_CLOUD_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunBrightCloud
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainDrizzle
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainEasy
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainHard
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainSnowEasy
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainSnow
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightSnowDrizzle
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightSnowEasy
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightSnowHard
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainThunder
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightRainSnowThunder
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudBrightSnowThunder
            Icon.Code.SUN_CLOUDY_BRIGHT, Icon.Code.SUN_CLOUDY_BRIGHT_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_SunCloudyBright
            Icon.Code.SUNNY -> com.zendelix.navigation.R.string.WeatherCode_Sunny
            Icon.Code.SUNNY_NIGHT -> com.zendelix.navigation.R.string.WeatherCode_Sunny_Night
        }
    }

    /**
     * Returns HTML-capable text; with markHighAsBold the high value is wrapped in strong tags, so
     * the result must be rendered as HTML and not as plain text.
     */
    fun formatTemperatureRange(
        context: Context,
        temperature: Temperature,
        temperatureFormatter: TemperatureFormatter,
        markHighAsBold: Boolean,
    ): String {
        // The value is converted with toInt before formatting, so any fraction is dropped, and
        // rangeText is used rather than the plain text form.
        val tempHigh = temperatureFormatter.format(temperature.high.toInt()).rangeText().let {
            if (markHighAsBold) {
                "<strong>$it</strong>"
            } else {
                it
            }
        }

        val tempLow = temperatureFormatter.format(temperature.low.toInt()).rangeText()

        // The low_to_high template receives both values through named setters, so the translation
        // decides their order and separators.
        return TextFormatter.from(
            context,
            com.zendelix.navigation.R.string.low_to_high
        )
            .high(tempHigh)
            .low(tempLow)
            .format()
    }

    fun formatTemperature(
        temperatureInDegree: Int,
        temperatureFormatter: TemperatureFormatter?
    ): String {
        // Returns an empty string when no formatter is given; setTemperatureDegree relies on this
        // to hide its view.
        return temperatureFormatter?.format(temperatureInDegree)?.text() ?: ""
    }

    /**
     * Combines the base URL with a file name of the icon code's raw value, the size number and the
     * density suffix.
     */
    fun buildIconUrl(
        iconBaseUrl: String,
        forecast: Forecast,
        size: WeatherIconSize,
        density: ScreenDensity,
    ): String {

        // Only scheme, authority and path of the base survive; any query or fragment is dropped.
        // For a base whose path ends in /icons/, the trailing slash is removed before appending,
        // and with LARGE the final segment is the raw code followed by 150 and the density suffix.
        val iconUrl = Uri.parse(iconBaseUrl).let { uri ->
            UriBuilder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .appendPath(uri.path?.let { it.removeSuffix("/") })
                .appendPath("${forecast.icon.code.mRawValue}${size.size}${density.iconSuffix()}")
                .build()
                .toString()
        }

        return iconUrl
    }
}
