/*
 * Shows a tour's duration and four elevation figures (ascent, descent, min and max altitude) and
 * lets the user override them, keeping the overrides in a TourClientEdit layered over values from
 * a TourPathSummary. setData stores the summary, the edit and a fallback Metrics, then
 * refreshViews fills each field from the edit, or else from the summary, reattaches the text
 * watchers and picks the duration radio. Typing in an elevation field, pressing its reset button
 * or choosing a duration in DurationPickerDialog rebuilds the edit through its builders and passes
 * it to the EditListener. Text watchers and the radio listener are detached around programmatic
 * updates, so that filling the views does not feed back into setElevationValue or
 * updateRadioSelection.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.TourClientEdit

import de.alpstein.alpregio.HistorischesWeserbergland.R

import units.UnitConverter
import math.MathUtils
import formatting.TextFormatter
import app.snippet.SimpleTextWatcher
import strings.StringUtils
import units.UnitSystem

/**
 * Compound view inflated from view_tour_stats. It also receives picker results through
 * DurationPickerDialog.DurationListener.
 */
class TourStatsView : LinearLayout, DurationPickerDialog.DurationListener {

    private lateinit var calculatedRadioButton: RadioButton
    private lateinit var displayRadioButton: RadioButton

    private lateinit var durationRadioGroup: RadioGroup
    private lateinit var durationTextView: TextView
    private lateinit var durationInputTextView: TextView
    private lateinit var ascentEditText: EditText
    private lateinit var descentEditText: EditText
    private lateinit var minAltitudeEditText: EditText
    private lateinit var maxAltitudeEditText: EditText
    private lateinit var resetMinAltitudeButton: ImageButton
    private lateinit var resetMaxAltitudeButton: ImageButton
    private lateinit var resetAscentButton: ImageButton
    private lateinit var resetDescentButton: ImageButton
    private lateinit var ascentUnitTextView: TextView
    private lateinit var descentUnitTextView: TextView
    private lateinit var minAltitudeUnitTextView: TextView
    private lateinit var maxAltitudeUnitTextView: TextView

    private lateinit var unitFormatter: TextFormatter
    /**
     * When true, fields show feet while the edit always stores meters: formatMeters converts for
     * display and setElevationValue converts typed values back.
     */
    private var isImperial = false

    interface EditListener {
        fun onTourEdited(tourEdit: TourClientEdit)
    }

    private var listener: EditListener? = null
    /**
     * Starts as a no-op, so a tap on the duration text before setDurationInputOnClickListener does
     * nothing.
     */
    private var durationInputClickListener: ((TourPathSummary?) -> Unit) = {}

    /**
     * summary supplies the calculated values, clientEdit the user overrides, and metrics is read
     * only to seed a new clientEdit in setElevationValue.
     */
    private var summary: TourPathSummary? = null
    private var clientEdit: TourClientEdit? = null
    private var metrics: com.zendelix.sdk.objects.ooi.Metrics? = null

    /**
     * One watcher per EditText, created once and reused, so removeInputWatchers detaches the same
     * instances that initInputWatchers attached.
     */
    private var editTextWatchers: MutableMap<EditText, SimpleTextWatcher> = HashMap()
    /**
     * Kept in a field so checkRadio can detach and reattach the same listener. The group only
     * receives it once checkRadio first runs, which happens inside refreshViews.
     */
    private var checkedChangeListener: RadioGroup.OnCheckedChangeListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        checkedChangeListener = RadioGroup.OnCheckedChangeListener(::onRadioChecked)
        initViews(context, attrs)
    }

    private fun removeRadioListener() {
        durationRadioGroup.setOnCheckedChangeListener(null)
    }

    private fun attachRadioListener() {
        durationRadioGroup.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_tour_stats, this)

        calculatedRadioButton = findViewById(R.id.radio_button_calculated)
        displayRadioButton = findViewById(R.id.radio_button_display)

        durationRadioGroup = findViewById(R.id.duration_radio_group)
        durationTextView = findViewById(R.id.calculated_duration)
        durationInputTextView = findViewById(R.id.duration_input)

        ascentEditText = findViewById(R.id.ascent_input)
        descentEditText = findViewById(R.id.descent_input)
        minAltitudeEditText = findViewById(R.id.min_altitude_input)
        maxAltitudeEditText = findViewById(R.id.max_altitude_input)

        resetMinAltitudeButton = findViewById(R.id.reset_min_altitude)
        resetMaxAltitudeButton = findViewById(R.id.reset_max_altitude)
        resetAscentButton = findViewById(R.id.reset_ascent)
        resetDescentButton = findViewById(R.id.reset_descend)

        ascentUnitTextView = findViewById(R.id.ascent_unit)
        descentUnitTextView = findViewById(R.id.descend_unit)
        minAltitudeUnitTextView = findViewById(R.id.min_altitude_unit)
        maxAltitudeUnitTextView = findViewById(R.id.max_altitude_unit)

        unitFormatter = TextFormatter.create(this.context)
        // The unit system is read once here. A later change in settings is not picked up by an
        // existing view.
        isImperial = unitFormatter.unitSystem() == UnitSystem.IMPERIAL

        TextFormatter.create(this.context)
            .elevationFormatter()
            .unitLabel()
            .run {
                ascentUnitTextView.text = this
                descentUnitTextView.text = this
                maxAltitudeUnitTextView.text = this
                minAltitudeUnitTextView.text = this
            }

        // Underlines the duration value to mark it as tappable; it opens the picker through
        // durationInputClickListener.
        durationInputTextView.paintFlags = durationInputTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        durationInputTextView.setOnClickListener(::onDurationInputClick)

        resetMinAltitudeButton.setOnClickListener(::onResetMinAltitude)
        resetMaxAltitudeButton.setOnClickListener(::onResetMaxAltitude)
        resetAscentButton.setOnClickListener(::onResetAscent)
        resetDescentButton.setOnClickListener(::onResetDescent)

        // Watchers are attached here already; refreshViews removes them before every setText and
        // adds them again afterwards.
        initInputWatchers()
    }

    /**
     * Focus is cleared first because refreshViews skips focused fields. Without it the field would
     * keep the old text after the reset. Passing null makes setElevationValue fall back to the
     * summary value.
     */
    private fun onResetMinAltitude(view: View) {
        minAltitudeEditText.clearFocus()
        setElevationValue(ElevationField.MIN_ALTITUDE, null)
    }

    private fun onResetMaxAltitude(view: View) {
        maxAltitudeEditText.clearFocus()
        setElevationValue(ElevationField.MAX_ALTITUDE, null)
    }

    private fun onResetAscent(view: View) {
        ascentEditText.clearFocus()
        setElevationValue(ElevationField.ASCENT, null)
    }

    private fun onResetDescent(view: View) {
        descentEditText.clearFocus()
        setElevationValue(ElevationField.DESCENT, null)
    }

    /**
     * Hands the current summary to the host, which is expected to show the picker and answer
     * through onDurationSelected.
     */
    private fun onDurationInputClick(view: View) {
        durationInputClickListener(summary)
    }

    private fun onRadioChecked(group: RadioGroup, checkedId: Int) {
        updateRadioSelection(checkedId)
    }

    /**
     * RadioGroup.check fires the change listener. Detaching it keeps programmatic selection from
     * running updateRadioSelection as if the user had tapped.
     */
    private fun checkRadio(id: Int) {
        removeRadioListener()
        durationRadioGroup.check(id)
        attachRadioListener()
    }

    /**
     * A non-null id is a user tap. null means the selection should be derived from the data, as
     * refreshViews does.
     */
    fun updateRadioSelection(checkedId: Int?) {
        when {
            checkedId == R.id.radio_button_calculated -> {
                // Only acts when the edit already holds a duration. Example: summary 120, edit 90
                // gives setDuration(null), which writes 120 into the edit rather than removing the
                // override.
                clientEdit?.metrics?.duration?.let { duration ->
                    // calculated duration selected, reset to the summary's duration
                    if (duration.minimal != summary?.duration) {
                        setDuration(null)
                    }
                }
            }

            checkedId == R.id.radio_button_display -> {
                clientEdit?.metrics?.duration?.let { duration -> duration.minimal == summary?.duration }
            }
            checkedId == null -> {
                // Both durations pass through MathUtils.roundToInt before the comparison.
                // Examples: edit null or 0.0 selects calculated; edit 90 with summary 120 selects
                // display.
                val hasNoDurationMetrics = clientEdit?.metrics?.duration?.minimal == null
                val durationsMatch = clientEdit?.metrics?.duration?.minimal?.let { MathUtils.roundToInt(it) } == summary?.duration?.let { MathUtils.roundToInt(it) }
                val zeroDurationMetric = clientEdit?.metrics?.duration?.minimal == 0.0
                when {
                    hasNoDurationMetrics || zeroDurationMetric || durationsMatch -> checkRadio(R.id.radio_button_calculated)
                    else -> checkRadio(R.id.radio_button_display)
                }
            }
            else -> {}
        }
    }

    private fun refreshViews() {
        removeInputWatchers()

        // A patch duration counts only when above zero. Example: patch 0.0 and summary 120 shows
        // 120; patch 90 shows 90. With no summary the calculated value is 0.0.
        val summaryDuration = summary?.duration ?: 0.0
        val patchDuration = clientEdit?.metrics?.duration?.minimal
        val displayDuration = if (patchDuration != null && patchDuration > 0.0) patchDuration else summaryDuration

        unitFormatter.timeFormatter().format(summaryDuration).asText().run {
            durationTextView.text = this
        }
        unitFormatter.timeFormatter().format(displayDuration).asText().run {
            durationInputTextView.text = this
        }

        // A focused field is not rewritten. setElevationValue calls refreshViews from that field's
        // own watcher, and overwriting it would reset the text and cursor while the user types.
        if (!ascentEditText.hasFocus()) {
            // Precedence is edit value, then the summary value passed through
            // MathUtils.roundToInt, then 0. formatMeters converts it to feet in imperial mode. The
            // same pattern repeats for the three fields below.
            ascentEditText.setText(
                formatMeters((clientEdit?.metrics?.elevation?.ascent ?: summary?.ascent?.let { MathUtils.roundToInt(it) } ?: 0).toDouble()),
                TextView.BufferType.EDITABLE
            )
        }

        if (!descentEditText.hasFocus()) {
            descentEditText.setText(
                formatMeters((clientEdit?.metrics?.elevation?.descent ?: summary?.descent?.let { MathUtils.roundToInt(it) } ?: 0).toDouble()),
                TextView.BufferType.EDITABLE
            )
        }

        if (!minAltitudeEditText.hasFocus()) {
            minAltitudeEditText.setText(
                formatMeters((clientEdit?.metrics?.elevation?.minAltitude ?: summary?.minAltitude?.let { MathUtils.roundToInt(it) } ?: 0).toDouble()),
                TextView.BufferType.EDITABLE
            )
        }

        if (!maxAltitudeEditText.hasFocus()) {
            maxAltitudeEditText.setText(
                formatMeters((clientEdit?.metrics?.elevation?.maxAltitude ?: summary?.maxAltitude?.let { MathUtils.roundToInt(it) } ?: 0).toDouble()),
                TextView.BufferType.EDITABLE
            )
        }

        // Order matters: colors read the new state, watchers return only after every setText is
        // done, and the radio choice comes last.
        updateTextColors()

        initInputWatchers()

        updateRadioSelection(null)
    }

    /**
     * Returns the cached watcher for the field's EditText, or creates one and stores it in
     * editTextWatchers on first use.
     */
    private fun getInputWatcher(field: ElevationField): SimpleTextWatcher {
        val editText = when (field) {
            ElevationField.ASCENT -> ascentEditText
            ElevationField.DESCENT -> descentEditText
            ElevationField.MIN_ALTITUDE -> minAltitudeEditText
            ElevationField.MAX_ALTITUDE -> maxAltitudeEditText
        }

        return editTextWatchers[editText] ?: object : SimpleTextWatcher() {
            override fun onAfterTextChanged(editable: Editable) {
                StringUtils.toDoubleOrNull(editable.toString())?.let { newValue ->
                    setElevationValue(field, MathUtils.roundToInt(newValue))
                }
            }
        }.also {
            editTextWatchers[editText] = it
        }
    }

    private fun notifyListener() {
        // Nothing is reported while clientEdit is null.
        clientEdit?.let { listener?.onTourEdited(it) }
    }

    /**
     * Selects display first with the listener detached, then stores the total. Example: 1 day, 2
     * hours, 30 minutes gives 30 + 120 + 1440 = 1590.
     */
    override fun onDurationSelected(fragment: DurationPickerDialog, days: Int, hours: Int, minutes: Int) {
        checkRadio(R.id.radio_button_display)
        setDuration((minutes + hours * 60 + days * 24 * 60).toDouble())
    }

    fun setDurationInputOnClickListener(listener: (TourPathSummary?) -> Unit) {
        durationInputClickListener = listener
    }

    fun setListener(listener: EditListener) {
        this.listener = listener
    }

    /**
     * Black marks a value held in the edit; gray marks a shown fallback.
     */
    private fun updateTextColors() {
        val textColorHex = resources.getColor(com.zendelix.navigation.R.color.oa_black)
        val gray = resources.getColor(R.color.oa_gray_7b)

        durationTextView.setTextColor(textColorHex)

        durationInputTextView.setTextColor(
            if (clientEdit?.metrics?.duration?.minimal != null) textColorHex else gray
        )
        // Ascent and descent are black when the edit has a value and either a summary exists or
        // the value is nonzero. Without a summary, a stored 0 stays gray.
        ascentEditText.setTextColor(
            if (clientEdit?.metrics?.elevation?.ascent != null
                && ((summary != null
                        || clientEdit?.metrics?.elevation?.ascent != 0))
            ) textColorHex else gray
        )

        descentEditText.setTextColor(
            if (clientEdit?.metrics?.elevation?.descent != null
                && ((summary != null
                        || clientEdit?.metrics?.elevation?.descent != 0))
            ) textColorHex else gray
        )

        // For the altitudes, the check is whether the summary has that particular altitude, not
        // just whether a summary exists.
        minAltitudeEditText.setTextColor(
            if (clientEdit?.metrics?.elevation?.minAltitude != null
                && ((summary?.minAltitude != null
                        || clientEdit?.metrics?.elevation?.minAltitude != 0))
            ) textColorHex else gray
        )

        maxAltitudeEditText.setTextColor(
            if (clientEdit?.metrics?.elevation?.maxAltitude != null
                && ((summary?.maxAltitude != null
                        || clientEdit?.metrics?.elevation?.maxAltitude != 0))
            ) textColorHex else gray
        )
    }

    /**
     * Any argument may be null. Each call replaces all three and redraws everything.
     */
    fun setData(
        summary: TourPathSummary?,
        clientEdit: TourClientEdit?,
        metrics: com.zendelix.sdk.objects.ooi.Metrics?
    ) {
        this.summary = summary
        this.clientEdit = clientEdit
        this.metrics = metrics

        this.refreshViews()
    }

    /**
     * The first pass makes sure all four watchers exist; the second attaches every watcher in the
     * map. It must pair with removeInputWatchers, since addTextChangedListener would otherwise add
     * the same watcher twice.
     */
    private fun initInputWatchers() {
        ElevationField.values().forEach {
            getInputWatcher(it) // create watchers for missing editTexts
        }
        //... then attach listeners
        editTextWatchers.forEach { (editText, watcher) ->
            editText.addTextChangedListener(watcher)
        }
    }

    private fun removeInputWatchers() {
        editTextWatchers.forEach { (editText, watcher) ->
            editText.removeTextChangedListener(watcher)
        }
    }

    /**
     * Takes meters and returns an integer string, in feet when isImperial is set.
     */
    private fun formatMeters(meters: Double) = MathUtils.roundToInt(
        if (isImperial) UnitConverter.getInstance().metersToFeet(meters)
        else meters
    ).toString()

    /**
     * null means use the summary duration, or 0.0 without a summary. That value becomes the edit's
     * minimal duration, so the override is replaced by a copy rather than cleared. Each level is
     * rebuilt from its existing builder, or created fresh when missing. Unlike setElevationValue
     * it updates only the duration text and colors, not the whole view.
     */
    private fun setDuration(newDuration: Double?) {
        val newSummaryDuration = newDuration ?: summary?.duration ?: 0.0
        durationInputTextView.text = unitFormatter.timeFormatter()
            .format(newDuration ?: summary?.duration ?: 0.0)
            .asText()
        val patchDuration = clientEdit?.metrics?.duration?.newBuilder()?.minimal(newSummaryDuration)?.build()
            ?: Duration.builder().minimal(newSummaryDuration).build()
        val newMetrics = clientEdit?.metrics?.newBuilder()?.duration(patchDuration)?.build()
            ?: Metrics.builder().duration(patchDuration).build()
        clientEdit = clientEdit?.newBuilder()?.metrics(newMetrics)?.build()
            ?: TourClientEdit.builder().metrics(newMetrics).build()

        updateTextColors()
        this.notifyListener()
    }

    private fun setElevationValue(key: ElevationField, value: Int?) {
        // Typed feet become meters before storing. A null value from a reset passes through
        // unchanged.
        val rawValue = if (isImperial && value != null) {
            MathUtils.roundToInt(UnitConverter.getInstance().feetToMeters(value.toDouble()))
        } else {
            value
        }

        // A reset falls back to the summary's value for that field and then to 0.
        val finalValue = rawValue ?: when (key) {
            ElevationField.ASCENT -> summary?.ascent?.let { MathUtils.roundToInt(it) }
            ElevationField.DESCENT -> summary?.descent?.let { MathUtils.roundToInt(it) }
            ElevationField.MIN_ALTITUDE -> summary?.minAltitude?.let { MathUtils.roundToInt(it) }
            ElevationField.MAX_ALTITUDE -> summary?.maxAltitude?.let { MathUtils.roundToInt(it) }
        } ?: 0

        // When there is no edit yet, it is seeded from metrics or else from all summary
        // elevations. That way the untouched fields keep their values once one field changes. With
        // neither available, the edit is built below from this field alone.
        if (clientEdit == null) {
            if (metrics != null) {
                clientEdit = TourClientEdit.builder()
                    .metrics(metrics)
                    .build()
            } else if (summary != null) {
                clientEdit = TourClientEdit.builder()
                    .metrics(
                        Metrics.builder()
                            .elevation(
                                Elevation.builder()
                                    .apply {
                                        summary?.ascent?.let { ascent(MathUtils.roundToInt(it)) }
                                        summary?.descent?.let { descent(MathUtils.roundToInt(it)) }
                                        summary?.maxAltitude?.let { maxAltitude(MathUtils.roundToInt(it)) }
                                        summary?.minAltitude?.let { minAltitude(MathUtils.roundToInt(it)) }
                                    }
                                    .build()
                            )
                            .build()
                    )
                    .build()
            }
        }

        // Copies the current elevation and replaces only the chosen field.
        val newElevation = when (key) {
            ElevationField.ASCENT -> clientEdit?.metrics?.elevation?.newBuilder()?.ascent(finalValue)?.build()
                ?: Elevation.builder().ascent(finalValue).build()
            ElevationField.DESCENT -> clientEdit?.metrics?.elevation?.newBuilder()?.descent(finalValue)?.build()
                ?: Elevation.builder().descent(finalValue).build()
            ElevationField.MIN_ALTITUDE -> clientEdit?.metrics?.elevation?.newBuilder()?.minAltitude(finalValue)?.build()
                ?: Elevation.builder().minAltitude(finalValue).build()
            ElevationField.MAX_ALTITUDE -> clientEdit?.metrics?.elevation?.newBuilder()?.maxAltitude(finalValue)?.build()
                ?: Elevation.builder().maxAltitude(finalValue).build()
        }

        val newMetrics = clientEdit?.metrics?.newBuilder()?.elevation(newElevation)?.build()
            ?: Metrics.builder().elevation(newElevation).build()
        clientEdit = clientEdit?.newBuilder()?.metrics(newMetrics)?.build()
            ?: TourClientEdit.builder().metrics(newMetrics).build()

        // Redraws first so the colors and radio reflect the new edit, then reports it.
        refreshViews()
        notifyListener()
    }

    /**
     * Names the four elevation inputs. Each value picks an EditText in getInputWatcher and a
     * property in setElevationValue.
     */
    enum class ElevationField {
        ASCENT,
        DESCENT,
        MIN_ALTITUDE,
        MAX_ALTITUDE
    }
}
