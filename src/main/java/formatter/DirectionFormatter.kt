package formatter

import android.content.Context
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.util.Locale
import textformat.TextType

/** Formats a compass azimuth in degrees as its cardinal direction and degree value, e.g. 45 as "NE 45°". */
class DirectionFormatter(private val context: Context, private val locale: Locale) {

    fun format(azimuth: Int): FormattedDirection = FormattedDirection(((azimuth % 360) + 360) % 360)

    inner class FormattedDirection(val degrees: Int) {

        /** Index of the nearest of the eight directions N, NE, E, SE, S, SW, W, NW. */
        private val index: Int get() = ((degrees + 22) / 45) % 8

        fun text(): String =
            context.resources.getStringArray(R.array.compass_direction_abbreviations)[index] + " " +
                String.format(locale, "%d°", degrees)

        fun textFor(type: TextType): String = when (type) {
            TextType.ACCESSIBILITY_LABEL -> context.getString(
                R.string.compass_direction_accessibility,
                context.resources.getStringArray(R.array.compass_direction_names)[index],
                degrees
            )
            else -> text()
        }

        override fun toString(): String = text()
    }
}
