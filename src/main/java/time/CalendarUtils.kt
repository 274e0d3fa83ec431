package time

import java.util.Calendar

/**
 * Date helpers working on [Calendar].
 */
object CalendarUtils {

    /**
     * A copy of [calendar] with every field finer than [field] reset: [Calendar.DATE] (or
     * [Calendar.DAY_OF_MONTH]) gives midnight of the same day, [Calendar.HOUR_OF_DAY] the start of the
     * hour, [Calendar.MINUTE] the start of the minute and [Calendar.SECOND] the start of the second.
     * The given calendar is left unchanged.
     */
    @JvmStatic
    fun truncate(calendar: Calendar, field: Int): Calendar {
        val result = calendar.clone() as Calendar
        val finer = when (field) {
            Calendar.DATE -> listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
            Calendar.HOUR_OF_DAY, Calendar.HOUR -> listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
            Calendar.MINUTE -> listOf(Calendar.SECOND, Calendar.MILLISECOND)
            Calendar.SECOND -> listOf(Calendar.MILLISECOND)
            else -> throw IllegalArgumentException("The field $field is not supported")
        }
        for (finerField in finer) {
            result.set(finerField, 0)
        }
        return result
    }
}
