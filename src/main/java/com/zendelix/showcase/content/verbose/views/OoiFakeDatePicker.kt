/*
 * Shows two fields that look like date pickers but never pick a date. A tap on the container or on
 * either field only reports OPEN_INQUIRE through the ResultCallback. bind shows the view only when
 * the inquire action is available and the ooi is a classified poi, and hides it otherwise. The
 * field captions depend on the ooi type: gastronomy gets date and time, and every other type gets
 * from and to. Both pickers are looked up once during construction and reused on every bind.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.ViewFakeDatePicker

import formatting.TextFormatter

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import app.extensions.isClassifiedPoi
import ui.avalanche.DetailModule

class OoiFakeDatePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), DetailModule {

    /**
     * Null until setResultCallback runs, and every click handler does nothing while it is null.
     */
    var listener: ResultCallback? = null

    var firstDatePicker: ViewFakeDatePicker? = null

    var secondDatePicker: ViewFakeDatePicker? = null

    init {
        // Inflates the layout and looks up both pickers before any bind, which relies on the two
        // fields being non-null.
        initViews(context)
    }

    override fun bind(
        oa: OAX?,
        glideRequests: GlideRequests?,
        formatter: TextFormatter?,
        detailed: OoiDetailed
    ) {
        bindDetailed(detailed)
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.listener = listener
    }

    private fun bindDetailed(detailed: OoiDetailed) {
        // Both conditions must hold; for example, a gastronomy ooi without an available inquire
        // action stays hidden.
        if (OoiAction.OPEN_INQUIRE.isAvailable(context, detailed) && detailed.isClassifiedPoi()) {
            setOnClickListener { onContainerClick(this@OoiFakeDatePicker, it) }
            visibility = VISIBLE

            // Only GASTRONOMY changes the captions; every other type, including null-free unknown
            // ones, uses from and to.
            val labelIdLeft = when (detailed.type) {
                OoiType.GASTRONOMY -> R.string.date
                else -> R.string.from
            }
            val labelIdRight = when (detailed.type) {
                OoiType.GASTRONOMY -> R.string.time
                else -> R.string.to
            }

            firstDatePicker?.text = resources.getString(labelIdLeft)
            secondDatePicker?.text = resources.getString(labelIdRight)

            // Each picker gets its own listener, so a tap on either field also reports
            // OPEN_INQUIRE and does not depend on the container's listener.
            firstDatePicker?.setOnClickListener { onFirstPickerClick(this, it) }
            secondDatePicker?.setOnClickListener { onSecondPickerClick(this, it) }
        } else {
            // Hiding here also undoes an earlier bind that made the view visible; listeners from
            // that bind stay attached but cannot be tapped while GONE.
            visibility = GONE
        }
    }

    private fun onContainerClick(fakePicker: OoiFakeDatePicker, view: View) {
        val listener = listener
        listener?.onResult(OoiAction.OPEN_INQUIRE)
    }

    private fun onFirstPickerClick(fakePicker: OoiFakeDatePicker, view: View) {
        listener?.onResult(OoiAction.OPEN_INQUIRE)
    }

    private fun onSecondPickerClick(fakePicker: OoiFakeDatePicker, view: View) {
        listener?.onResult(OoiAction.OPEN_INQUIRE)
    }

    private fun initViews(context: Context) {
        // The pickers are looked up by id in the inflated layout, and if an id were missing they
        // would stay null and the safe calls in bind would skip them.
        inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.view_ooi_fake_date_picker, this)
        firstDatePicker = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.first_date_picker)
        secondDatePicker = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.second_date_picker)
    }
}
