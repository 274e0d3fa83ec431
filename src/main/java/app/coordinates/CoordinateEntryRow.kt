/*
 * A ConstraintLayout row that inflates a title, an expand button, three coordinate line containers
 * and an error text, and gives subclasses factories to fill those lines with labels, radio groups
 * and input filters. The coordinate getter joins the text of every child across the three lines,
 * and dispatchCoordinate passes that string through the open hooks isCoordinateValid and
 * projectCoordinate before telling the Listener. Focus and enabled callbacks are forwarded to the
 * Listener keyed by type, which only setTitle assigns. While type is null, dispatching and all
 * listener notifications do nothing.
 */
package app.coordinates

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.forEach
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import de.alpstein.alpregio.HistorischesWeserbergland.R
import projection.Coordinate

open class CoordinateEntryRow(context: Context) : ConstraintLayout(context), CoordinateEditText.CoordinateFieldListener {

    /**
     * Only its background changes, through setFocusHighlight.
     */
    private var container: ViewGroup? = null

    private var titleView: TextView? = null
    private var expandButton: ImageButton? = null
    /**
     * Assigned once in init from the inflated layout, and null if the layout lacks the id; the
     * setter is private, so callers can read the containers but not replace them.
     */
    var coordinateViewFirst: ViewGroup? = null
        private set
    var coordinateViewSecond: ViewGroup? = null
        private set
    var coordinateViewThird: ViewGroup? = null
        private set
    private var errorView: TextView? = null

    /**
     * Raw type key used in every Listener call.
     */
    var type: String? = null
        private set

    /**
     * Starts true and is flipped by clicks on the expand button or the title.
     */
    private var expanded = true

    private val coordinateBuilder = StringBuilder()

    var listener: Listener? = null
        private set

    /**
     * Joins child texts with no separators. For example, a first line holding a RadioGroup with
     * "N" checked and a field "52.1", and a second line with "E" and "8.3", gives "N52.1E8.3". A
     * RadioGroup with nothing checked adds nothing, because findViewById on the no-selection id
     * returns null. Any other child must be a TextView or the cast throws; on the third line every
     * child must be a TextView.
     */
    private val coordinate: String
        get() {
            coordinateBuilder.clear()

            coordinateViewFirst?.forEach {
                when (it) {
                    is RadioGroup -> {
                        val ddr =
                            (it.findViewById<View>(it.checkedRadioButtonId) as RadioButton?)
                        if (ddr != null) {
                            coordinateBuilder.append(ddr.text)
                        }
                    }
                    else -> {
                        coordinateBuilder.append((it as TextView).text.toString())
                    }
                }
            }

            coordinateViewSecond?.forEach {
                when (it) {
                    is RadioGroup -> {
                        val ddr =
                            (it.findViewById<View>(it.checkedRadioButtonId) as RadioButton?)
                        if (ddr != null) {
                            coordinateBuilder.append(ddr.text)
                        }
                    }
                    else -> {
                        coordinateBuilder.append((it as TextView).text.toString())
                    }
                }
            }

            coordinateViewThird?.forEach {
                coordinateBuilder.append((it as TextView).text.toString())
            }

            return coordinateBuilder.toString()
        }

    /**
     * Used by hasEnteredText so that only CoordinateEditText children are checked for text.
     */
    private object CoordinateEditTextPredicate : (View) -> Boolean {
        override fun invoke(view: View): Boolean {
            return view is CoordinateEditText
        }
    }

    /**
     * A true result from isCoordinateValid ends the call without projecting. False or the default
     * null goes on to projectCoordinate, and the listener hears only a non-null projection.
     */
    fun dispatchCoordinate() {
        type?.let {
            val coordinate = this.coordinate

            isCoordinateValid(coordinate)?.let {
                if (it) {
                    //do nothing
                    return
                }
            }

            // Here it is the type from the outer let, not the validity result.
            val projCoordinate = projectCoordinate(it, coordinate)

            if (projCoordinate != null) {
                listener?.onCoordinateProjected(projCoordinate)
            }
        }
    }

    /**
     * A null group or a group without CoordinateEditText children gives false; labels and radio
     * groups never count as entered text.
     */
    fun hasEnteredText(coordinatesView: ViewGroup?): Boolean {
        // First coordinate field that holds non-blank text
        val viewWithText: View? = coordinatesView?.children?.filter(CoordinateEditTextPredicate)
            ?.firstOrNull {
                val text = (it as CoordinateEditText).text
                text != null && text.isNotEmpty() && !text.isBlank()
            }

        return viewWithText != null
    }

    /**
     * Hook for subclasses; the default null gives no verdict, so dispatchCoordinate always goes on
     * to projection.
     */
    open fun isCoordinateValid(coordinate: String): Boolean? = null

    /**
     * GONE rather than INVISIBLE, so the hidden error takes no space in the row.
     */
    fun clearErrorMessage() {
        errorView?.let {
            it.text = ""
            it.visibility = View.GONE
        }
    }

    /**
     * Clears only CoordinateEditText children; labels and radio group selections keep their state.
     */
    fun resetCoordinateViews() {
        coordinateViewFirst?.forEach {
            when (it) {
                is CoordinateEditText -> {
                    it.clearText()
                }
            }
        }

        coordinateViewSecond?.forEach {
            when (it) {
                is CoordinateEditText -> {
                    it.clearText()
                }
            }
        }

        coordinateViewThird?.forEach {
            when (it) {
                is CoordinateEditText -> {
                    it.clearText()
                }
            }
        }
    }

    /**
     * Collapsing hides all three lines with GONE and shows the up arrow; expanding shows them with
     * the down arrow. It also records the state that the click toggle in init reads.
     */
    fun setExpanded(expand: Boolean) {
        if (!expand) {
            coordinateViewFirst?.visibility = View.GONE
            coordinateViewSecond?.visibility = View.GONE
            coordinateViewThird?.visibility = View.GONE
            expandButton?.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_arrowhead_up_16dp
                )
            )

            expanded = false
        } else {
            coordinateViewFirst?.visibility = View.VISIBLE
            coordinateViewSecond?.visibility = View.VISIBLE
            coordinateViewThird?.visibility = View.VISIBLE
            expandButton?.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_arrowhead_down_16dp
                )
            )

            expanded = true
        }
    }

    /**
     * Losing focus with text present keeps the highlight and tells the listener onUnfocused.
     * Losing focus with no text only removes the highlight, with no listener call. Gaining focus
     * reports onFocused but sets no highlight; activateType does that.
     */
    override fun onFocusChanged(hasFocus: Boolean) {
        val hasCoordinateText = hasCoordinateText()
        if (!hasFocus) {
            if (hasCoordinateText) {
                type?.let {
                    listener?.onUnfocused(it)
                }
            } else {
                setFocusHighlight(false)
            }
        } else {
            type?.let {
                listener?.onFocused(it)
            }
        }
    }

    /**
     * Hook for subclasses; the default null means this class alone never calls
     * onCoordinateProjected.
     */
    open fun projectCoordinate(type: String, coordinate: String): Coordinate? = null

    /**
     * Acts only when the argument equals this row's type. It focuses the first CoordinateEditText
     * of the first line, opens the keyboard and highlights the row. A null or different type
     * leaves the focus and the highlight unchanged.
     */
    open fun activateType(type: String?) {
        if (type != null && type == this.type) {
            coordinateViewFirst?.children
                ?.firstOrNull { it is CoordinateEditText }
                ?.let {
                    (it as CoordinateEditText).focusAndShowKeyboard()
                }

            setFocusHighlight(true)
        }
    }

    /**
     * hasFocus on a ViewGroup is true when a descendant has focus. Focus moves from the first line
     * to the second, or from the second to the third; from the third line, or when no line has
     * focus, nothing happens.
     */
    fun moveFocusToNext() {
        if (coordinateViewFirst?.hasFocus() == true) {
            coordinateViewSecond?.requestFocus()
        } else if (coordinateViewSecond?.hasFocus() == true) {
            coordinateViewThird?.requestFocus()
        }
    }

    /**
     * Returning "" drops the whole inserted chunk if any character fails, and null keeps it
     * unchanged. For example, pasting "ab./" is kept, while "a5" is dropped entirely. Each access
     * builds a new filter.
     */
    val letterDotOrSlashInputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                if (!Character.isLetter(source[i]) && source[i] != '.' && source[i] != '/') {
                    return@InputFilter ""
                }
            }
            null
        }

    val letterInputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                if (!Character.isLetter(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }

    val letterOrDigitInputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                if (!Character.isLetterOrDigit(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }

    /**
     * Each access creates a new one-space label, so one spacer can be added to only one parent.
     */
    val spacerView: TextView
        get() {
            return createLabelView(" ")
        }

    /**
     * The return type is nullable, but a button is always returned.
     */
    fun createDirectionButton(
        direction: String,
        checked: Boolean,
        viewId: Int
    ): RadioButton? {
        val radioButton = RadioButton(context)
        radioButton.text = direction
        radioButton.isChecked = checked
        radioButton.id = viewId
        radioButton.textSize = 16f
        radioButton.setTypeface(null, Typeface.BOLD)

        return radioButton
    }

    /**
     * Each button's id is its index, so the checked id equals the chosen index. For example,
     * ["N","S"] with defaultIndex 1 gives ids 0 and 1 with "S" checked. An index outside the list
     * checks nothing, and the group then adds nothing to the coordinate string.
     */
    fun createRadioGroup(directions: List<String>, defaultIndex: Int = 0): RadioGroup {
        val directionRadioGroup = RadioGroup(context)
        directionRadioGroup.orientation = RadioGroup.HORIZONTAL
        directionRadioGroup.gravity = Gravity.CENTER_VERTICAL

        directions.forEachIndexed { index, value ->
            val directionRadioButton = createDirectionButton(value, defaultIndex == index, index)

            directionRadioGroup.addView(directionRadioButton)
        }

        return directionRadioGroup
    }

    /**
     * Invisible labels still take up space. Labels are TextViews, so their text is part of the
     * coordinate string.
     */
    fun createLabelView(label: String, invisible: Boolean = false): TextView {
        val labelView = TextView(context)
        labelView.text = label
        labelView.textSize = 16f
        labelView.setTypeface(null, Typeface.BOLD)
        if (invisible) {
            labelView.visibility =
                View.INVISIBLE
        } else {
            labelView.visibility = View.VISIBLE
        }

        return labelView
    }

    /**
     * The listener hears false only when the row is disabled with no text, and the error is
     * cleared first. Disabling with text present is reported as enabled (true).
     */
    override fun onEnabledChanged(enable: Boolean) {
        type?.let {
            if (!enable && !hasCoordinateText()) {
                clearErrorMessage()
                listener?.onTypeEnabled(it, enable)
            } else {
                listener?.onTypeEnabled(it, true)
            }
        }
    }

    /**
     * Short-circuits at the first line that holds non-blank text.
     */
    fun hasCoordinateText(): Boolean {
        return hasEnteredText(coordinateViewFirst) ||
            hasEnteredText(coordinateViewSecond) ||
            hasEnteredText(coordinateViewThird)
    }

    /**
     * Uses oa_gray_d7 when highlighted and oa_gray_f3 otherwise.
     */
    fun setFocusHighlight(hasFocus: Boolean) {
        container?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (hasFocus) R.color.oa_gray_d7 else R.color.oa_gray_f3
            )
        )
    }

    /**
     * Hook with no base behaviour.
     */
    open fun showCoordinate(coordinate: String, showAsHint: Boolean = false) {
        //Do nothing
    }

    /**
     * Nothing is added unless the first list is non-empty, and the second and third lists are
     * optional. Views are appended after existing children, and a view that already has a parent
     * makes addView throw.
     */
    fun addCoordinateViews(
        firstLineViews: List<View>?,
        secondLineViews: List<View>? = null,
        thirdLineViews: List<View>? = null
    ) {
        if (firstLineViews != null && firstLineViews.isNotEmpty()) {
            firstLineViews.forEach {
                coordinateViewFirst?.addView(it)
            }

            secondLineViews?.forEach {
                coordinateViewSecond?.addView(it)
            }

            thirdLineViews?.forEach {
                coordinateViewThird?.addView(it)
            }
        }
    }

    /**
     * Makes the error view VISIBLE again after clearErrorMessage set it GONE.
     */
    fun showErrorMessage(message: String) {
        errorView?.let {

            it.text = message

            it.visibility = View.VISIBLE
        }
    }

    /**
     * The only way to assign the listener, whose setter is private.
     */
    fun setConversionListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Sets the type that gates dispatching and every listener call, then shows its label from
     * CoordinateHelper.
     */
    fun setTitle(type: String) {
        this.type = type
        titleView?.let {
            it.text=CoordinateHelper.getTypeLabel(context, type)
        }
    }

    /**
     * Any non-null argument triggers the reset, even one that differs from this row's type. The
     * reset clears fields, hides the error and removes the highlight.
     */
    fun reset(type: String?) {
        type?.let {
            resetCoordinateViews()
            clearErrorMessage()
            setFocusHighlight(false)
        }
    }

    fun setTitle(type: CoordinatesItem.Type) {
        setTitle(type.mRawValue)
    }

    /**
     * onW3wCoordinate is never called from this class.
     */
    interface Listener {
        fun onCoordinateProjected(projCoordinate: Coordinate)
        fun onFocused(focusedType: String)
        fun onUnfocused(unFocusedType: String)
        fun onTypeEnabled(type: String, enable: Boolean)
        fun onW3wCoordinate(coordinateW3W: String)
    }

    companion object {}

    /**
     * Inflation attaches the layout to this row, and the lookups run here so that every method can
     * find its views. Clicking either the expand button or the title toggles the lines.
     */
    init {
        val view = inflate(context, R.layout.view_coordinates_entry_row, this)

        container = view.findViewById(R.id.parentContainer)
        titleView = view.findViewById(R.id.title)
        expandButton = view.findViewById(R.id.expand_collapse_button)
        coordinateViewFirst = view.findViewById(R.id.coordinate_view_first)
        coordinateViewSecond = view.findViewById(R.id.coordinate_view_second)
        coordinateViewThird = view.findViewById(R.id.coordinate_view_third)

        expandButton?.setOnClickListener { setExpanded(!expanded) }
        titleView?.setOnClickListener { setExpanded(!expanded) }

        errorView = view.findViewById(R.id.error_message)
    }
}
