/*
 * Plots, for each forecast entry, the rain amount as the first bar and the fresh snow as the
 * second, in blue and grey.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.zendelix.sdk.objects.weather.Forecast

/** Rain (mm, blue) and fresh snow (cm, grey) as bars. */
class PrecipitationWeatherGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WeatherGraph(context, attrs, defStyleAttr) {

    override val drawsBars = true

    /**
     * When no value exceeds 5, the axis spans 0 to 5, so 1 mm of rain fills a fifth of the height.
     */
    override val minimumRange = 0.0..5.0

    override fun values(forecast: Forecast) = doubleArrayOf(forecast.precipitation.rain, forecast.precipitation.snow)

    override fun color(index: Int) = if (index == 0) Color.rgb(30, 136, 229) else Color.rgb(144, 164, 174)
}
