package app.detail

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.snippet.LayoutHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * All coming dates of an event, one row per date.
 */
class EventDatesFragment : OoiDetailFragment() {

    override fun handle(event: Event) {
        LayoutHelper.addHeaderResource(requireContext(), container, R.string.event_dates, showTopSeparator = false)
        for (date in event.nextDates) {
            LayoutHelper.addHeaderTextDescription(requireContext(), container, null, formatDate(date), false)
        }
    }

    /**
     * Dates come as ISO 8601 text; the day (and the time, when given) is shown in the device's
     * format. Text that cannot be read is shown as it is.
     */
    private fun formatDate(date: String): String {
        val withTime = date.length > 10
        val format = SimpleDateFormat(if (withTime) "yyyy-MM-dd'T'HH:mm" else "yyyy-MM-dd", Locale.ENGLISH)
        return try {
            val parsed = format.parse(date) ?: return date
            var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR
            if (withTime) {
                flags = flags or DateUtils.FORMAT_SHOW_TIME
            }
            DateUtils.formatDateTime(requireContext(), parsed.time, flags)
        } catch (e: ParseException) {
            date
        }
    }

    companion object {

        @JvmStatic
        fun isEvent(detailed: OoiDetailed): Boolean {
            return detailed is Event && detailed.nextDates.isNotEmpty()
        }

        @JvmStatic
        fun newInstance(context: Context): EventDatesFragment {
            return EventDatesFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.event_dates)
                }
            }
        }
    }
}
