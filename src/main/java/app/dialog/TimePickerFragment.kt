/*
 * Shows a time picker dialog and hands the chosen time to a listener. newInstance stores the
 * preset hour, minute and 24-hour flag in the arguments. onCreateDialog reads them back and builds
 * a TimePickerDialog with this fragment as its callback, and onTimeSet passes the result on.
 */
package app.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.annotation.Keep
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.util.Calendar
import theme.ThemedContext
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode

class TimePickerFragment : BaseDialogFragment2(),
    TimePickerDialog.OnTimeSetListener {

    interface TimePickerListener {
        fun onTimeSelected(fragment: TimePickerFragment, hours: Int, minutes: Int)
    }

    companion object {

        @Keep
        fun newInstance(hours: Int, minutes: Int, is24HourView: Boolean): TimePickerFragment {
            val dateStamp = TimePickerFragment()
            val args = Bundle()
            args.putInt("hour_of_day", hours)
            args.putInt("minute", minutes)
            args.putBoolean("is_24hour_view", is24HourView)
            // These bundle keys must match the ones read in onCreateDialog.
            dateStamp.arguments = args
            return dateStamp
        }

    }

    @BaseFragment.Delegate
    var listener: TimePickerListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()
        // The Calendar and system 24-hour fallbacks apply only when there is no arguments bundle
        // at all; a bundle lacking a key yields 0 or false from getInt and getBoolean.
        val hourOfDay = arguments?.getInt("hour_of_day") ?: c[Calendar.HOUR_OF_DAY]
        val minute = arguments?.getInt("minute") ?: c[Calendar.MINUTE]
        val is24HourView = arguments?.getBoolean("is_24hour_view") ?: DateFormat.is24HourFormat(requireContext())

        // Create a new instance of TimePickerDialog and return it
        return if (requireContext().isNightMode) {
            TimePickerDialog(ThemedContext(requireContext(), R.style.AppTheme_Dialog_TimePicker), this, hourOfDay, minute, is24HourView)
        } else {
            TimePickerDialog(requireContext(), this, hourOfDay, minute, is24HourView)
        }
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Passing this lets one listener tell several pickers apart; with no listener set, the
        // selection is dropped.
        listener?.onTimeSelected(this, hourOfDay, minute)
    }

}
