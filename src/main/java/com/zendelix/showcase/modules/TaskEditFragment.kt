/*
 * Edits a task or an inspection through a shared view model. Input from the description field, the
 * done switch, the date pickers, the assignee selection and the geometry picker is written with
 * viewModel.update, and onDataLoaded copies the loaded object back into the views. The create
 * factory picks the title and the mode, and stores the related objects and starting values in the
 * arguments. When a new object has no point yet, the fragment opens the geometry picker once.
 * forwardToGeometryPicker tracks that first opening and survives recreation through saved state.
 * If the picker leaves without a point, onChildFragmentChanged pops back past this module, and
 * stopped keeps onToolbarUpdate from reopening the picker while the module closes.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.DatePickerFragment
import app.extensions.canExecuteTransaction
import app.extensions.isInspection
import app.extensions.toTextsBuilder
import formatting.DateFormatter
import formatting.TextFormatter
import java.util.concurrent.TimeUnit
import app.ui.binding.LayoutHolder
import app.livedata.OoiEditLiveData
import app.picker.SelectionModuleFragment
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TaskViewModel

/**
 * Implements the date, selection and geometry listener interfaces so that those pickers can report
 * their results back here; which controls exist depends on the inspection flag in the arguments.
 */
class TaskEditFragment : BaseOoiEditFragment<Task, Task.Builder>(), DatePickerFragment.DatePickerListener,
    SelectionModuleFragment.SelectionListener, GeometryPickerFragment.GeometryPickerListener {

    /**
     * Set in onCreate from the context; onDataLoaded and onDateSelected rely on onCreate having
     * run first.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Holds the first related object only when that object reports itself valid; an empty list or
     * an invalid first entry leaves it null.
     */
    private var relatedOoi: RelatedOoi? = null

    private var descriptionField: EditText? = null
    /**
     * Only the views of the active mode are bound in onCreateView, and the others stay null, so
     * the safe calls in onDataLoaded skip them.
     */
    private var dateOfInspectionButton: SelectionButton? = null
    private var assigneesButton: SelectionButton? = null
    private var dueDateButton: SelectionButton? = null
    private var doneSwitch: SwitchCompat? = null

    /**
     * Cleared once onDataLoaded has opened the picker, and written to saved state so that
     * recreation does not open it again.
     */
    private var forwardToGeometryPicker: Boolean = true

    /**
     * Set when the geometry picker returns a null result; onChildFragmentChanged then treats the
     * object as having no point even if one is still stored.
     */
    private var pointCleared = false
    /**
     * Set by onSavedClosed and closeAfterDiscard so that onToolbarUpdate stops opening the
     * geometry picker once the module is closing.
     */
    private var stopped = false

    /**
     * Missing arguments count as a task, because a null result is not equal to true.
     */
    override val isTitleEditable: Boolean
        get() = arguments?.getBoolean(IS_INSPECTION) != true

    override val isDeleteVisible: Boolean
        get() = false

    override val isRecentTrackingEnabled: Boolean
        get() = false

    override val isMapEnabled: Boolean
        get() = false

    override fun getCustomLayoutRes(): Int =
        R.layout.layout_edit_task

    override fun createViewModel(): EditOoiViewModel<Task, Task.Builder> {
        return ViewModelProvider(this)[TaskViewModel::class.java]
    }

    override fun onDataLoaded(data: Task?) {
        data?.let {
            // Forward to the geometry picker once when the task has no point yet
            val forward = (it.point == null && viewModel.isValidOoi == false && forwardToGeometryPicker)

            // Dates are kept as API strings and parsed back here for display with the day, an
            // abbreviated month and the year.
            dateOfInspectionButton?.subText = it.dateOfInspection?.let { date ->
                dateFormatter.parse(date).format(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
                )
            }
            // Titles are joined with the default separator; null assignees clear the subtext.
            assigneesButton?.subText = it.assignees?.joinToString { it.title }
            dueDateButton?.subText = it.dueAt?.let { date ->
                dateFormatter.parse(date).format(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
                )
            }
            // The switch shows done, while the model stores open, so the value is inverted here
            // and again in onDoneCheckedChanged.
            doneSwitch?.isChecked = !it.isOpen
            // Filled from the long text, the same field that the watcher in onCreateView writes.
            TextViewHelper.setTextIfUnfocused(descriptionField, it.texts?.long)

            if (forward) {
                // Cleared before the call so that a later load of the same object without a point
                // does not reopen the picker.
                forwardToGeometryPicker = false
                onEditGeometry()
            }
        }
    }

    override fun onToolbarUpdate() {
        // A loaded object without an id opens the geometry picker in place of the normal toolbar
        // update, unless the module has been closed.
        if ((viewModel.ooi as OoiEditLiveData<Task>).ooiId == null && viewModel.ooi.value != null && stopped == false) {
            onEditGeometry()
        } else {
            super.onToolbarUpdate()
        }
    }

    /**
     * A null result only raises the flag and leaves the stored point as it is.
     */
    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        if (geoJson != null) {
            viewModel.update {
                point(geoJson.point)
            }
        } else {
            pointCleared = true
        }
    }

    override fun onEditGeometry() {
        // Nothing is shown until the object has loaded.
        val ooi = viewModel.ooi.value ?: return

        val fragment = GeometryPickerFragment.create(
            type = GeometryPickerFragment.PickerType.POINT,
            currentPoint = ooi.point
        )
        fragment.setTargetFragment(this, 0)
        delegate.showFragment(fragment, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dateFormatter = TextFormatter.withContext(requireContext()).dateFormatter()

        // Only the first entry is checked, so a valid second entry is never used.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOois(it, KEY_RELATED_ICIS) }?.let { ooi ->
            if (ooi.firstOrNull()?.isValid == true) {
                ooi.first()
            } else {
                null
            }
        }
        // Saved state wins when it holds the flag. Otherwise the arguments apply, and the default
        // of true applies only when there are no arguments.
        forwardToGeometryPicker =
            savedInstanceState?.takeIf { it.containsKey(FORWARD_TO_GEOMETRY_PICKER) }?.getBoolean(
                FORWARD_TO_GEOMETRY_PICKER
            ) ?: arguments?.getBoolean(FORWARD_TO_GEOMETRY_PICKER) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // When the base class creates no view, no fields are bound and all view fields stay null.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val layoutHolder = LayoutHolder(view)

        rightButton?.visibility = View.GONE

        descriptionField = layoutHolder.findEditText(R.id.edit_text_task)
        // Each edit writes the text both as the long text, with the other text fields kept through
        // toTextsBuilder, and as the teaser text.
        registerTextWatcher(descriptionField, object : SimpleTextWatcher() {
            override fun onAfterTextChanged(editable: Editable) {
                viewModel.update { currentData ->
                    texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build())
                    teaserText(editable.toString())
                }
            }
        })

        // Inspection mode shows only the inspection date; task mode shows the done switch, the
        // assignees and the due date. The section that does not apply is hidden.
        if (arguments?.getBoolean(IS_INSPECTION) == true) {
            layoutHolder.findView<View>(R.id.layout_inspection_details)?.visibility = View.VISIBLE
            layoutHolder.findView<View>(R.id.layout_task_details)?.visibility = View.GONE
            dateOfInspectionButton = layoutHolder.findView(
                R.id.btn_date_of_inspection
            ) as SelectionButton?
            dateOfInspectionButton?.setStartImage(R.drawable.ic_date_range_24dp)
            dateOfInspectionButton?.setOnClickListener { onDateOfInspectionClicked(it) }
        } else {
            layoutHolder.findView<View>(R.id.layout_task_details)?.visibility = View.VISIBLE
            layoutHolder.findView<View>(R.id.layout_inspection_details)?.visibility = View.GONE
            doneSwitch = layoutHolder.findView(R.id.switch_task_done) as SwitchCompat?
            registerCheckedListener(doneSwitch) { compoundButton, isChecked ->
                onDoneCheckedChanged(compoundButton, isChecked)
            }
            assigneesButton = layoutHolder.findView(
                R.id.btn_assignees
            ) as SelectionButton?
            assigneesButton?.setStartImage(R.drawable.ic_user_24dp)
            assigneesButton?.setOnClickListener { onAssigneesClicked(it) }
            dueDateButton = layoutHolder.findView(R.id.btn_due_date) as SelectionButton?
            dueDateButton?.setStartImage(R.drawable.ic_date_range_24dp)
            dueDateButton?.setOnClickListener { onDueDateClicked(it) }
        }

        return layoutHolder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written so that onCreate prefers this value over the arguments after recreation.
        outState.putBoolean(FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun onChildFragmentChanged(fragment: BaseFragment) {
        // When the geometry picker leaves the task without a point,
        // pop the back stack to the entry before this module
        if (fragment is GeometryPickerFragment) {
            if (viewModel.ooi.value?.point == null || pointCleared) {
                // Scans down from the top of the parent back stack for the newest entry named
                // after this class and pops to the entry below it. For example, with the entries
                // [List, TaskEditFragment], index 1 matches and the stack pops to List. If this
                // module is the bottom entry, nothing is popped.
                var index = parentFragmentManager.backStackEntryCount - 1
                while (index > -1) {
                    val entry = parentFragmentManager.getBackStackEntryAt(index)
                    if (entry.name == TaskEditFragment::class.java.name) {
                        if (index > 0) {
                            delegate.popBackStackTo(parentFragmentManager.getBackStackEntryAt(index - 1).name)
                        }

                        break
                    }
                    index--
                }
            }
        }

        // The base handling runs in every case, after any pop.
        super.onChildFragmentChanged(fragment)
    }

    override fun onSavedClosed() {
        stopped = true
        super.onSavedClosed()
    }

    override fun closeAfterDiscard() {
        stopped = true
        super.closeAfterDiscard()
    }

    // region [ DatePickerListener ]

    override fun onDateSelected(fragment: DatePickerFragment, date: Long) {
        // The tag given to showDialogIfAbsent tells the two pickers apart; any other tag is
        // ignored.
        when (fragment.tag) {
            DATE_PICKER_DATE_OF_INSPECTION -> {
                viewModel.update {
                    // The chosen timestamp is stored as an API string, which onDataLoaded parses
                    // back for display.
                    val formattedDate = dateFormatter.forTimestamp(date)
                    dateOfInspection(formattedDate.toApiString())
                }
            }

            DATE_PICKER_DUE_DATE -> {
                viewModel.update {
                    val formattedDate = dateFormatter.forTimestamp(date)
                    dueAt(formattedDate.toApiString())
                }
            }
        }
    }

    // endregion

    // region [ SelectionListener ]

    override fun onResponsiblesSelected(responsibles: List<UserSnippet>) {
        viewModel.update {
            // Replaces the whole assignee list with the selection.
            assignees(responsibles)
        }
    }

    // endregion

    // region [ onClick]

    private fun onDateOfInspectionClicked(view: View) {
        // Passes now together with a point 365 days earlier, which keeps the window for inspection
        // dates in the past year.
        val datePicker = DatePickerFragment.newInstance(
            System.currentTimeMillis(),
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
            System.currentTimeMillis()
        )
        showDialogIfAbsent(datePicker, DATE_PICKER_DATE_OF_INSPECTION)
    }

    private fun onDoneCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        viewModel.update {
            // The switch means done, so the stored open flag is its inverse.
            isOpen(!isChecked)
        }
    }

    private fun onAssigneesClicked(view: View) {
        if (!canExecuteTransaction()) return

        hideKeyboard()

        // Assignees without an id are left out of the preselection; no assignees gives an empty
        // set.
        val preselectedItems = viewModel.ooi.value?.assignees?.mapNotNull { it.id }?.toSet()

        val selectionModule = SelectionModuleFragment.newBuilder()
            .setTitle(resources.getString(com.zendelix.navigation.R.string.assigned_persons))
            .setShowAssumeButton(true)
            .setSingleSelect(false)
            .setPreselectedItems(preselectedItems.orEmpty())
            .build()

        // Added to the child back stack so that going back returns to the edit form.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, selectionModule)
            .addToBackStack(null)
            .commit()
    }

    private fun onDueDateClicked(view: View) {
        // Mirrors the inspection picker in the other direction: the window runs from now to 365
        // days ahead.
        val datePicker = DatePickerFragment.newInstance(
            System.currentTimeMillis(), System.currentTimeMillis(),
            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)
        )
        showDialogIfAbsent(datePicker, DATE_PICKER_DUE_DATE)
    }

    // endregion

    // region [ Factory ]

    companion object Factory {

        /**
         * Used as a key both in the arguments and in the saved state.
         */
        private const val FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        private const val DATE_PICKER_DATE_OF_INSPECTION = "date_picker_date_of_inspection"
        private const val DATE_PICKER_DUE_DATE = "date_picker_due_date"

        private const val KEY_RELATED_ICIS = "relatedOois"

        private const val IS_INSPECTION = "is_inspection"

        @JvmStatic
        fun fromSnippet(task: TaskSnippet): TaskEditFragment {
            // The snippet's forContentList is passed on as the related objects.
            return create(
                task.id,
                task.isInspection,
                task.forContentList
            )
        }

        @JvmStatic
        fun fromRelatedOoi(id: String?, isInspection: Boolean, relatedOoi: RelatedOoi): TaskEditFragment {
            // Because the list holds one entry, objects created here never open the geometry
            // picker on their own.
            return create(id, isInspection, listOf(relatedOoi))
        }

        @JvmStatic
        fun create(
            id: String? = null,
            isInspection: Boolean = false,
            relatedOois: List<RelatedOoi>? = emptyList()
        ): TaskEditFragment {
            val fragment = TaskEditFragment()
            val args = Bundle()
            // With an id the title is the edit string; without one it is the new string.
            if (id != null) {
                args.putString("ooi_id", id)
                args.putInt(
                    "module_title_id",
                    if (isInspection) com.zendelix.navigation.R.string.edit_inspection
                    else com.zendelix.navigation.R.string.edit_task
                )
            } else {
                args.putInt(
                    "module_title_id",
                    if (isInspection) com.zendelix.navigation.R.string.new_inspection
                    else com.zendelix.navigation.R.string.new_task
                )
            }
            // Only a new object with no related objects opens the picker on its own. For example,
            // create() with the defaults gives true, and fromRelatedOoi(null, ...) gives false.
            args.putBoolean(FORWARD_TO_GEOMETRY_PICKER, (id == null && relatedOois.isNullOrEmpty()))

            BundleUtils.putRelatedOois(args, KEY_RELATED_ICIS, relatedOois)
            args.putBoolean(IS_INSPECTION, isInspection)

            // Starting values for the object, keyed by field name. Inspections start with the
            // current timestamp as the inspection date and is_open set to false, while tasks start
            // with is_open set to true.
            val initialArgs = Bundle()
            if (isInspection) {
                initialArgs.putString("dateOfInspection", TimestampUtils.iso8601Timestamp())
            }
            BundleUtils.putRelatedOois(initialArgs, KEY_RELATED_ICIS, relatedOois)
            initialArgs.putBoolean("is_open", !isInspection)

            args.putBundle("initial_args", initialArgs)
            fragment.arguments = args
            return fragment
        }

    }

    // endregion

}
