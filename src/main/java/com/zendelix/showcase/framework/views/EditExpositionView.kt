/*
 * Lets the user pick a set of expositions through eight checkboxes, one per compass direction,
 * next to an ExpositionView that mirrors the choice. A checkbox tap goes to onExpositionChanged,
 * which updates the picture and selectedExpositions and then passes the whole set to every
 * listener. setExposition drives the same state from code. Because it sets isChecked, a real state
 * change on a box that was found also fires that box's listener, so listeners hear about changes
 * made from code too.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.sdk.objects.ooi.Exposition
import de.alpstein.alpregio.HistorischesWeserbergland.R

class EditExpositionView : CoordinatorLayout {

    interface ExpositionListener {
        /**
         * Called when tapping on one of the buttons in this view.
         * The current combination of selected [Exposition]s is passed as a parameter
         */
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }

    private var checkBoxNorth: CheckBox? = null

    private var checkBoxNorthEast: CheckBox? = null

    private var checkBoxEast: CheckBox? = null

    private var checkBoxSouthEast: CheckBox? = null

    private var checkBoxSouth: CheckBox? = null

    private var checkBoxSouthWest: CheckBox? = null

    private var checkBoxWest: CheckBox? = null

    private var checkBoxNorthWest: CheckBox? = null

    private var expositionView: ExpositionView? = null

    /**
     * Kept in the order they were added, with no duplicate check, so a listener added twice is
     * called twice per change.
     */
    private val listeners: ArrayList<ExpositionListener> = ArrayList()
    /**
     * Holds the current selection and is handed to listeners as this same instance, so it keeps
     * changing after a callback returns.
     */
    private val selectedExpositions = HashSet<Exposition>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupViews(context)
    }

    /**
     * Adds the given listener to the list of listeners which are notified
     * about changes.
     *
     * @param newListener the new listener
     */
    fun addListener(newListener: ExpositionListener) {
        listeners.add(newListener)
    }

    /**
     * Show or hide the Exposition in the view
     *
     * @param exposition     the [Exposition]
     * @param isCurrentState the new state to be set
     */
    fun setExposition(exposition: Exposition, isCurrentState: Boolean) {
        // The picture and the set are updated here first. The isChecked change below repeats both
        // through onExpositionChanged and then notifies listeners, but only when the checkbox
        // exists and its state really changes.
        expositionView?.setExpositionVisible(exposition, isCurrentState)

        if (isCurrentState) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }

        // An Exposition outside the eight directions still enters or leaves the set, but no
        // checkbox or image changes and no listener is called.
        when (exposition) {
            Exposition.NORTH -> checkBoxNorth?.isChecked = isCurrentState
            Exposition.NORTH_EAST -> checkBoxNorthEast?.isChecked = isCurrentState
            Exposition.EAST -> checkBoxEast?.isChecked = isCurrentState
            Exposition.SOUTH_EAST -> checkBoxSouthEast?.isChecked = isCurrentState
            Exposition.SOUTH -> checkBoxSouth?.isChecked = isCurrentState
            Exposition.SOUTH_WEST -> checkBoxSouthWest?.isChecked = isCurrentState
            Exposition.WEST -> checkBoxWest?.isChecked = isCurrentState
            Exposition.NORTH_WEST -> checkBoxNorthWest?.isChecked = isCurrentState
            else -> {
            }
        }
    }

    /**
     * Each member goes through setExposition in the input's iteration order, so listeners may be
     * called once per changed member. E.g. turning on {NORTH, EAST} from an empty selection
     * reports {NORTH}, then {NORTH, EAST}.
     */
    fun setExpositions(expositions: Set<Exposition>, isCurrentState: Boolean) {
        for (exposition in expositions) {
            setExposition(exposition, isCurrentState)
        }
    }

    /**
     * Called internally when the checked state of a button changes
     *
     * @param exposition     the [Exposition]
     * @param isCurrentState true, if the exposition is visible
     */
    private fun onExpositionChanged(
        exposition: Exposition,
        isCurrentState: Boolean
    ) {
        expositionView?.setExpositionVisible(exposition, isCurrentState)

        if (isCurrentState) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }

        // Listeners are notified even when the set was already in this state, as it is after
        // setExposition, which updated the set beforehand.
        for (listener in listeners) {
            listener.onExpositionsChanged(selectedExpositions)
        }
    }

    private fun setupViews(context: Context) {
        // The ids carry the compass bearing in degrees, from 0 for NORTH to 315 for NORTH_WEST in
        // steps of 45.
        inflate(context, R.layout.view_edit_exposition, this)

        checkBoxNorth = findViewById(R.id.check_box_0)
        checkBoxNorthEast = findViewById(R.id.check_box_45)
        checkBoxEast = findViewById(R.id.check_box_90)
        checkBoxSouthEast = findViewById(R.id.check_box_135)
        checkBoxSouth = findViewById(R.id.check_box_180)
        checkBoxSouthWest = findViewById(R.id.check_box_225)
        checkBoxWest = findViewById(R.id.check_box_270)
        checkBoxNorthWest = findViewById(R.id.check_box_315)

        // No listener is registered yet, and any box checked by the layout was set before these
        // handlers are attached, so nothing fires during setup; such boxes also start outside
        // selectedExpositions.
        checkBoxNorth?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.NORTH, isChecked)
        }

        checkBoxNorthEast?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.NORTH_EAST, isChecked)
        }

        checkBoxEast?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.EAST, isChecked)
        }

        checkBoxSouthEast?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.SOUTH_EAST, isChecked)
        }

        checkBoxSouth?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.SOUTH, isChecked)
        }

        checkBoxSouthWest?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.SOUTH_WEST, isChecked)
        }

        checkBoxWest?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.WEST, isChecked)
        }

        checkBoxNorthWest?.setOnCheckedChangeListener { _, isChecked ->
            onExpositionChanged(Exposition.NORTH_WEST, isChecked)
        }

        expositionView = findViewById(R.id.exposition_view)
    }
}
