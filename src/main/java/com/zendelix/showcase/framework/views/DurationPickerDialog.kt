/*
 * Shows a dialog with three number pickers for days, hours and minutes, and reports the chosen
 * values to a DurationListener when OK is pressed. The setters store ranges and initial values in
 * fields and push them into the pickers through updatePickers. Before the view exists the pickers
 * are null and that push does nothing, so onCreateView repeats it. onCreate reads ranges and
 * values back from the saved bundle. onSaveInstanceState writes them, taking the selected values
 * from the pickers rather than from the fields.
 */
package com.zendelix.showcase.framework.views

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import app.dialog.BaseDialogFragment2
import app.ui.binding.LayoutHolder
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class DurationPickerDialog : BaseDialogFragment2() {

    interface DurationListener {
        fun onDurationSelected(fragment: DurationPickerDialog, days: Int, hours: Int, minutes: Int)
    }

    /**
     * While no view exists, these range and selection fields hold the dialog's state; they are
     * copied into the pickers once the pickers are inflated.
     */
    private var minHour: Int = 0
    private var maxHour: Int = 24
    private var minMinute: Int = 0
    private var maxMinute: Int = 60
    private var minDay: Int = 0
    private var maxDay: Int = 365

    private var day: Int = 0
    private var hour: Int = 0
    private var minute: Int = 0

    /**
     * Each range bound and each selected value is saved under its own bundle key.
     */
    private val minHourKey = "min_hour"
    private val hourKey = "hour"
    private val maxHourKey = "max_hour"

    private val minMinuteKey = "min_min"
    private val minuteKey = "min"
    private val maxMinuteKey = "max_min"

    private val minDayKey = "min_day"
    private val dayKey = "day"
    private val maxDayKey = "max_day"

    private var dayPicker: NumberPicker? = null
    private var minutePicker: NumberPicker? = null
    private var hourPicker: NumberPicker? = null
    private var okButton: StandardButton? = null
    private var cancelButton: StandardButton? = null

    @BaseFragment.Delegate
    private var listener: DurationListener? = null

    /**
     * A null argument leaves that field unchanged, so one part can be set alone, as onCreate does
     * three times.
     */
    fun setSelectedValues(days: Int?, hours: Int?, minutes: Int?) {
        days?.let { day = it }
        hours?.let { hour = it }
        minutes?.let { minute = it }
        updatePickers()
    }

    fun setDayRange(minDay: Int, maxDay: Int) {
        this.minDay = minDay
        this.maxDay = maxDay
        updatePickers()
    }

    fun setHourRange(minHour: Int, maxHour: Int) {
        this.minHour = minHour
        this.maxHour = maxHour
        updatePickers()
    }

    fun setListener(listener: DurationListener) {
        this.listener = listener
    }

    /**
     * Bounds are set before values so that each value is checked against the new range rather than
     * the previous one, since NumberPicker clamps a value that lies outside its range. The safe
     * calls make this a no-op before onCreateView.
     */
    private fun updatePickers() {
        dayPicker?.minValue = minDay
        dayPicker?.maxValue = maxDay
        minutePicker?.minValue = minMinute
        minutePicker?.maxValue = maxMinute
        hourPicker?.minValue = minHour
        hourPicker?.maxValue = maxHour

        dayPicker?.value = day
        hourPicker?.value = hour
        minutePicker?.value = minute
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved bundle the safe call yields null and the current default is kept, so
        // maxHour stays 24. The same holds for each value passed to setSelectedValues.
        minHour = savedInstanceState?.getInt(minHourKey) ?: minHour
        maxHour = savedInstanceState?.getInt(maxHourKey) ?: maxHour
        setSelectedValues(hours = savedInstanceState?.getInt(hourKey), days = null, minutes = null)
        minMinute = savedInstanceState?.getInt(minMinuteKey) ?: minMinute
        maxMinute = savedInstanceState?.getInt(maxMinuteKey) ?: maxMinute
        setSelectedValues(minutes = savedInstanceState?.getInt(minuteKey), days = null, hours = null)
        minDay = savedInstanceState?.getInt(minDayKey) ?: minDay
        maxDay = savedInstanceState?.getInt(maxDayKey) ?: maxDay
        setSelectedValues(days = savedInstanceState?.getInt(dayKey), hours = null, minutes = null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // allow dismissing the dialog by back press and by touching outside
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val vh = LayoutHolder.inflate(R.layout.alert_duration_picker, inflater, container)
        val layout = vh.view

        dayPicker = layout.findViewById(R.id.number_picker_day)
        hourPicker = layout.findViewById(R.id.number_picker_hour)
        minutePicker = layout.findViewById(R.id.number_picker_minutes)

        // Days and hours stop at their bounds, while minutes wrap from the maximum back to the
        // minimum.
        dayPicker?.wrapSelectorWheel = false
        hourPicker?.wrapSelectorWheel = false
        minutePicker?.wrapSelectorWheel = true

        okButton = layout.findViewById(R.id.ok_button)
        cancelButton = layout.findViewById(com.zendelix.skyline.R.id.cancel_button)

        // The listener is called only when all three pickers were found in the layout; the dialog
        // is dismissed in any case.
        okButton?.setOnClickListener {
            val day: Int? = dayPicker?.value
            val hour: Int? = hourPicker?.value
            val min: Int? = minutePicker?.value
            if ((day != null) && (hour != null) && (min != null)) {
                listener?.onDurationSelected(this, day, hour, min)
            }
            dismiss()
        }

        cancelButton?.setOnClickListener { dismiss() }

        // Pushes ranges and values that were set before inflation into the newly found pickers.
        updatePickers()

        return layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(minHourKey, minHour)
        // Selected values come from the pickers and fall back to 0 if the view was never created.
        outState.putInt(hourKey, hourPicker?.value ?: 0)
        outState.putInt(maxHourKey, maxHour)

        outState.putInt(minMinuteKey, minMinute)
        outState.putInt(minuteKey, minutePicker?.value ?: 0)
        outState.putInt(maxMinuteKey, maxMinute)

        outState.putInt(minDayKey, minDay)
        outState.putInt(dayKey, dayPicker?.value ?: 0)
        outState.putInt(maxDayKey, maxDay)
    }
}
