/*
 * Plots the hours of sunshine of each forecast entry as one bar in a single colour.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.zendelix.sdk.objects.weather.Forecast

/** The hours of sunshine as bars. */
class SunshineWeatherGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WeatherGraph(context, attrs, defStyleAttr) {

    override val drawsBars = true

    /**
     * When no entry exceeds one hour, the axis ends at 1, so 0.5 h reaches half the height.
     */
    override val minimumRange = 0.0..1.0

    override fun values(forecast: Forecast) = doubleArrayOf(forecast.main.hoursOfSun)

    override fun color(index: Int) = Color.rgb(249, 168, 37)
}
