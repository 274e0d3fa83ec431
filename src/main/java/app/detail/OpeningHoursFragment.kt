/*
 * Renders the opening hours section of a detail screen for several object types by appending views
 * to the inherited container. Each handle overload prefers structured open times when weekdays are
 * present, and adds a divider after whatever it drew. For Poi and Gastronomy it falls back to a
 * plain business hours text. renderOpenTimes writes a header, then rows for each weekday, then
 * optional additional info, then any specials that are not in the past under their own header.
 * newInstance supplies the section title argument.
 */
package app.detail

import android.os.Bundle
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.Special
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Poi
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import formatting.TextFormatter
import time.CalendarUtils
import app.snippet.LayoutHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OpeningHoursFragment : OoiDetailFragment() {

    /**
     * When structured weekdays are absent, Poi and Gastronomy fall back to the free business hours
     * text; nothing is added when both are missing.
     */
    override fun handle(poi: Poi) {
        val openTimes = poi.openTimes
        if (openTimes != null && openTimes.weekdays != null) {
            renderOpenTimes(openTimes)
            LayoutHelper.addDividerView(requireContext(), container)
        } else if (poi.texts?.businessHours != null) {
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, R.string.businessHours, poi.texts?.businessHours, false)
            LayoutHelper.addDividerView(requireContext(), container)
        }
    }

    override fun handle(gastronomy: Gastronomy) {
        val openTimes = gastronomy.openTimes
        if (openTimes != null && openTimes.weekdays != null) {
            renderOpenTimes(openTimes)
            LayoutHelper.addDividerView(requireContext(), container)
        } else if (gastronomy.texts?.businessHours != null) {
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, R.string.businessHours, gastronomy.texts?.businessHours, false)
            LayoutHelper.addDividerView(requireContext(), container)
        }
    }

    /**
     * Lodging and Hut have no text fallback, so without weekdays this section stays empty.
     */
    override fun handle(lodging: Lodging) {
        val openTimes = lodging.openTimes
        if (openTimes != null && openTimes.weekdays != null) {
            renderOpenTimes(openTimes)
            LayoutHelper.addDividerView(requireContext(), container)
        }
    }

    override fun handle(hut: Hut) {
        val openTimes = hut.openTimes
        if (openTimes != null && openTimes.weekdays != null) {
            renderOpenTimes(openTimes)
            LayoutHelper.addDividerView(requireContext(), container)
        }
    }

    fun renderOpenTimes(openTimes: OpenTimes) {
        // The header is added before any row, even when no weekday ends up producing a row.
        LayoutHelper.addHeaderResource(requireContext(), container, R.string.businessHours, showTopSeparator = false)

        // Stored times are parsed with a fixed pattern and English locale, so parsing does not
        // depend on the device locale; display later uses the device's time style through
        // DateUtils.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val weekdays = openTimes.weekdays
        if (weekdays != null) {
            for (weekday in weekdays) {
                if (weekday.isOpen) {
                    val times = weekday.times
                    for (i in times.indices) {
                        val time = times[i]
                        try {
                            // A range missing its start or end is skipped with continue, moving on
                            // to the next range of the same weekday.
                            val fromDate = timeFormat.parse(time.startTime ?: continue)
                            val toDate = timeFormat.parse(time.endTime ?: continue)
                            // SimpleDateFormat is lenient by default, so "24:00" parses to
                            // midnight of the following day and would display as a start-of-day
                            // time; the end text is therefore written literally in that case.
                            val to24 = time.endTime == "24:00"
                            val view = layoutInflater.inflate(AppR.layout.view_opening_hours_row, null)

                            val dayTextView = view.findViewById<TextView>(AppR.id.open_times_day_text)
                            val timesTextView = view.findViewById<TextView>(AppR.id.open_times_hours)

                            var dayText = ""
                            // Only the first range of a day carries the day title, so a day with
                            // ranges 08:00–12:00 and 14:00–18:00 yields two rows with the title on
                            // the first only.
                            if (i == 0) {
                                dayText = weekday.title ?: ""
                            }
                            dayTextView.text = dayText
                            // Both ends are formatted in the device's time style, so 14:30 may
                            // appear as 2:30 PM, and are then placed into the localized from–to
                            // template.
                            val timeString = TextFormatter.from(requireContext(), R.string.eventTime_format_periodFromTo)
                                    .putFrom(DateUtils.formatDateTime(context, fromDate.time, DateUtils.FORMAT_SHOW_TIME))
                                    .putTo(if (to24) "24:00" else DateUtils.formatDateTime(context, toDate.time, DateUtils.FORMAT_SHOW_TIME))
                                    .format()
                            timesTextView.text = timeString

                            addViewToContainer(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        } catch (e: ParseException) {
                            // A range whose time fails to parse is dropped, while the other ranges
                            // and days still render.
                            e.printStackTrace()
                        }
                    }
                } else if (weekday.title != null || weekday.formattedText != null) {
                    // A closed day still gets a row when it has a title or preformatted text, with
                    // that text in the hours column.
                    val view = layoutInflater.inflate(AppR.layout.view_opening_hours_row, null)

                    val dayTextView = view.findViewById<TextView>(AppR.id.open_times_day_text)
                    val timesTextView = view.findViewById<TextView>(AppR.id.open_times_hours)

                    dayTextView.text = weekday.title
                    timesTextView.text = weekday.formattedText

                    addViewToContainer(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
        if (openTimes.additionalInfo != null) {
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, 0, openTimes.additionalInfo, false)
        }

        val dateFormatFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // day14 is today truncated to midnight, so a special whose first date is today still
        // counts as current.
        val day14 = CalendarUtils.truncate(Calendar.getInstance(), Calendar.DATE).time
        val specials = openTimes.specials
        val relevantSpecials = ArrayList<Special>()

        // A special is kept when it has no dates or its first date has not ended yet
        if (specials != null) {
            for (special in specials) {
                var keep = true
                // A null or unparsable first date drops the special, and a special whose first
                // date is yesterday is dropped even if its later dates lie ahead.
                for (date in special.dates) {
                    if (date != null) {
                        try {
                            val toDate = dateFormatFormatter.parse(date)
                            if (toDate != null && toDate >= day14) {
                                keep = true
                            } else {
                                keep = false
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            keep = false
                        }

                    } else {
                        keep = false
                    }
                    // Leaving after the first element means only the first date ever decides the
                    // outcome.
                    break
                }

                if (keep) {
                    relevantSpecials.add(special)
                }
            }
        }

        // The special hours header is added once, before the first kept special, and only when at
        // least one special is kept.
        for (i in relevantSpecials.indices) {
            val special = relevantSpecials[i]
            if (i == 0) {
                LayoutHelper.addHeaderResource(requireContext(), container, R.string.businessHours_specialHours, showTopSeparator = true)
            }
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, 0, special.formattedText, false)
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(): OpeningHoursFragment {
            return OpeningHoursFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.businessHours)
                }
            }
        }
    }

}
