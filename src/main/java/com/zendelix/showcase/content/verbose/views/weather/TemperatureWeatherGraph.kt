/*
 * Draws the high and low temperature of each forecast entry as two lines, each segment joining the
 * centres of neighbouring entries.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.zendelix.sdk.objects.weather.Forecast

/** The high (red) and low (blue) temperature in °C as lines. */
class TemperatureWeatherGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WeatherGraph(context, attrs, defStyleAttr) {

    override val drawsBars = false

    /**
     * The axis covers at least 0 to 10 °C, and a reading below zero lowers the bottom below 0.
     */
    override val minimumRange = 0.0..10.0

    override fun values(forecast: Forecast) = doubleArrayOf(forecast.temperature.high, forecast.temperature.low)

    override fun color(index: Int) = if (index == 0) Color.rgb(198, 40, 40) else Color.rgb(21, 101, 192)
}
