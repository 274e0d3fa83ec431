package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * Draws one or two values per forecast entry: the periods of a day, or the days of a forecast.
 * Subclasses pick the values and draw them either as bars or as lines.
 */
abstract class WeatherGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var forecasts: List<Forecast> = emptyList()

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f * resources.displayMetrics.density
    }

    /** Shows the periods of [day]. */
    fun setData(day: Day) {
        forecasts = day.periods.mapNotNull { it.forecast }
        invalidate()
    }

    /** Shows the days of [forecast]. */
    fun setData(forecast: WeatherForecast) {
        forecasts = forecast.days.mapNotNull { it.forecast }
        invalidate()
    }

    /** The values of one entry, e.g. the high and the low temperature. */
    protected abstract fun values(forecast: Forecast): DoubleArray

    /** The colour of the series at [index]. */
    protected abstract fun color(index: Int): Int

    /** True draws bars, false lines through the entries. */
    protected abstract val drawsBars: Boolean

    /** The value range always shown, so that small values do not fill the whole height. */
    protected open val minimumRange: ClosedFloatingPointRange<Double> = 0.0..1.0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (forecasts.isEmpty()) return
        val series = forecasts.map { values(it) }
        val all = series.flatMap { it.asList() }
        val min = minOf(all.minOrNull() ?: 0.0, minimumRange.start)
        val max = maxOf(all.maxOrNull() ?: 0.0, minimumRange.endInclusive)
        val span = if (max > min) max - min else 1.0
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val step = w / forecasts.size
        fun y(value: Double) = top + h - ((value - min) / span * h).toFloat()

        val seriesCount = series.maxOf { it.size }
        for (s in 0 until seriesCount) {
            paint.color = color(s)
            for (i in series.indices) {
                val value = series[i].getOrNull(s) ?: continue
                if (drawsBars) {
                    val barWidth = step / (seriesCount + 1)
                    val x = left + i * step + barWidth * (s + 0.5f)
                    canvas.drawRect(x, y(value), x + barWidth, y(min), paint)
                } else if (i > 0) {
                    val previous = series[i - 1].getOrNull(s) ?: continue
                    canvas.drawLine(
                        left + (i - 0.5f) * step, y(previous),
                        left + (i + 0.5f) * step, y(value), paint
                    )
                }
            }
        }
    }
}
