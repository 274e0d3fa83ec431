/*
 * Builds the form for creating a team activity tied to a tour and writes each user edit straight
 * into the edit view model through viewModel.update. The tour id from the arguments drives the
 * preview gallery, the default title and hint, and the default activity category. An
 * activity-scoped TeamActivityViewModel is shared with the duration list and the date and time
 * pickers, and its values flow back through observers registered in onActivityCreated. Picking a
 * date opens the time picker, and the combined timestamp travels through the shared model before
 * it reaches the labels and the builder. Saving first flushes the text watchers, then checks the
 * date and time and fills in a fallback title.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.DisplayOptions
import app.dialog.AlertDialogFragment
import app.dialog.DatePickerFragment
import app.dialog.TimePickerFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.extensions.toRelatedOoi
import app.livedata.CategoryTreeLiveData
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.teams.DurationListFragment
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TeamActivityEditViewModel
import app.viewmodel.TeamActivityViewModel
import app.pelvanix.ui.UserPickerFragment
import formatting.DateFormatter
import formatting.TextFormatter as FormatterFactory
import strings.StringTemplate as StringFormatter
import app.picker.CategoryPickerFragment
import app.ui.binding.LayoutHolder
import app.snippet.SimpleTextWatcher
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.util.Calendar
import java.util.concurrent.TimeUnit

class TeamActivityEditFragment : BaseOoiEditFragment<TeamActivity, TeamActivity.Builder>(),
    DatePickerFragment.DatePickerListener,
    TimePickerFragment.TimePickerListener,
    CategoryPickerFragment.CategoryPickerListener {

    /**
     * Read in onCreate from the arguments; creation fails with requireNotNull's exception when
     * newInstance was bypassed.
     */
    private lateinit var tourId: String

    private var tourContentFragment: SnippetGalleryFragment? = null

    private var titleField: EditText? = null
    private var whoCanJoinGroup: RadioGroup? = null
    private var durationButton: SelectionButton? = null
    private var dateView: TextView? = null
    private var timeView: TextView? = null
    private var meetingPointField: EditText? = null
    private var participantsButton: SelectionButton? = null
    private var activityButton: SelectionButton? = null
    private var difficultyGroup: RadioGroup? = null
    private var contactSwitch: SwitchCompat? = null

    private lateinit var sharedTeamActivityCreationViewModel: TeamActivityViewModel
    /**
     * Day chosen in the date picker, kept until the time picker returns so both can be merged into
     * one timestamp.
     */
    private var selectedDateMillis: Long? = null
    /**
     * Start time in epoch millis. It stays 0 until a time arrives, so isDateTimeValid rejects the
     * form because 0 is never after the current time.
     */
    private var selectedTimeMillis = 0L

    // display styles passed to format for the date and time labels
    private val dateStyle = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR

    private val timeStyle = DateUtils.FORMAT_SHOW_TIME

    private lateinit var dateFormatter: DateFormatter

    override fun createViewModel(): EditOoiViewModel<TeamActivity, TeamActivity.Builder> =
        ViewModelProvider(this).get(TeamActivityEditViewModel::class.java)

    override fun getCustomLayoutRes() = R.layout.layout_edit_team_activity

    override fun onEditGeometry() = Unit

    override val isRecentTrackingEnabled: Boolean get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws IllegalArgumentException with this message when the argument is absent, so later
        // code can treat tourId as non-null.
        tourId = requireNotNull(arguments?.getString(KEY_RELATED_TOUR_ID)) {
            "Must not be started without id argument"
        }

        // Scoped to the activity, not this fragment, so the duration list and pickers opened from
        // here share the same instance.
        sharedTeamActivityCreationViewModel =
            ViewModelProvider(requireActivity()).get(TeamActivityViewModel::class.java)

        // Clears any time left in the shared model by an earlier form, but only on a fresh start,
        // so a time restored after recreation survives. The selectedTime observer ignores the null
        // this sets.
        if (savedInstanceState == null) {
            sharedTeamActivityCreationViewModel.selectTime(null)
        }

        dateFormatter = FormatterFactory.create(requireContext()).dateFormatter()

        // Records the impression only when getStateChangedConfiguration() is false, so recreating
        // the fragment does not count again.
        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.JOINT_TRIPS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val finder = LayoutHolder(view)

        setupToolbar(finder.findView<View>(R.id.toolbar) as Toolbar?)
        rightButton?.visibility = View.GONE

        titleField = finder.findView<View>(R.id.ooi_title) as EditText?

        whoCanJoinGroup = finder.findView<View>(R.id.who_can_join_radio_group) as RadioGroup?
        (finder.findView<View>(R.id.radio_button_public) as RadioButton).isChecked = true
        // Maps the public radio button to PUBLIC and every other checked id to PRIVATE.
        whoCanJoinGroup?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.update {
                visibility(
                    if (checkedId == R.id.radio_button_public) {
                        TeamActivity.Visibility.PUBLIC
                    } else {
                        TeamActivity.Visibility.PRIVATE
                    }
                )
            }
        }

        durationButton = finder.findView<View>(R.id.duration) as SelectionButton?
        val name = sharedTeamActivityCreationViewModel.selectedDuration.value?.first
        durationButton?.subText = name
        val durationClickListener = View.OnClickListener {
            // Passes the name read above to the duration list.
            delegate.navigateTo(DurationListFragment.newInstance(name), null)
        }
        durationButton?.setEndIcon(R.drawable.ic_arrowhead_right_c7_16dp, durationClickListener, R.color.oa_gray_57)
        durationButton?.setOnClickListener(durationClickListener)

        dateView = finder.findView<View>(R.id.date) as TextView?
        dateView?.setOnClickListener {
            // Supplies the current time twice and the time 365 days ahead. The chosen date comes
            // back through onDateSet.
            showDialogIfAbsent(
                DatePickerFragment.newInstance(
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)
                ), DatePickerFragment::class.java.name
            )
        }

        timeView = finder.findView<View>(R.id.time) as TextView?
        timeView?.setOnClickListener {
            // Opens only the time picker and keeps the last selectedDateMillis as the day.
            showTimePicker()
        }

        meetingPointField = finder.findView<View>(R.id.meeting_point) as EditText?

        val textWatcher = object : SimpleTextWatcher() {
            // Each change rebuilds Texts holding only the meeting point and hands it to the view
            // model.
            override fun onAfterTextChanged(editable: Editable) {
                viewModel.update {
                    texts(Texts.builder().placeOfStartActivity(editable.toString()).build())
                }
            }
        }
        // Registered with the base class so flushTextWatchers in saveTeamActivity can push pending
        // text before the save.
        registerTextWatcher(meetingPointField, textWatcher)

        participantsButton = finder.findView<View>(R.id.participants) as SelectionButton?
        val participantsClickListener = View.OnClickListener {
            // Sends the ids of participants already on the activity so the picker can mark them.
            // The result comes back through the fragment result listener in onActivityCreated.
            delegate.navigateTo(
                UserPickerFragment.newInstance(
                    viewModel.ooi.value?.participants?.map { it.id } ?: emptyList(),
                    R.string.teamActivity_inviteParticipants_alreadyInvited
                ),
                null
            )
        }
        participantsButton?.setEndIcon(R.drawable.ic_arrowhead_right_c7_16dp, participantsClickListener, R.color.oa_gray_57)
        participantsButton?.setOnClickListener(participantsClickListener)

        activityButton = finder.findView<View>(R.id.activity) as SelectionButton?
        val activityClickListener = View.OnClickListener {
            // Offers only favored sports. The picked categories return through
            // onCategoriesSelected.
            val fragment = CategoryPickerFragment.builder()
                .setTreeSource(CategoryTreeLiveData.TreeSource.FAVORED_SPORTS)
                .setTitle(getString(R.string.teamActivity_activity))
                .setSelectionOptions(true, true)
                .build()
            // The transaction is committed only when canExecuteTransaction() allows it. Otherwise
            // the click does nothing.
            if (canExecuteTransaction()) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
        activityButton?.setEndIcon(R.drawable.ic_arrowhead_right_c7_16dp, activityClickListener, R.color.oa_gray_57)
        activityButton?.setOnClickListener(activityClickListener)

        difficultyGroup = finder.findView<View>(R.id.difficulty_radio_group) as RadioGroup?
        difficultyGroup?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.update {
                // Any checked id other than easy or moderate counts as DIFFICULT.
                val difficulty = when (checkedId) {
                    R.id.radio_button_easy -> DifficultyLabel.EASY
                    R.id.radio_button_moderate -> DifficultyLabel.MODERATE
                    else -> DifficultyLabel.DIFFICULT
                }
                // Stores the enum ordinal, so reordering DifficultyLabel would change the saved
                // value.
                difficulty(difficulty.ordinal)
            }
        }

        contactSwitch = finder.findView<View>(R.id.switch_contact) as SwitchCompat?
        contactSwitch?.setOnCheckedChangeListener { _, isChecked ->
            viewModel.update {
                isShareContactDetails(isChecked)
            }
        }

        // The left toolbar button acts as save, and the right button is hidden above.
        leftButton?.setOnClickListener {
            saveTeamActivity()
        }

        markInsetsHandled(finder.view)

        return finder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The request key and the bundle key must match the strings the user picker publishes.
        // Because the listener is tied to the view lifecycle owner, it goes away with the view.
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            safeViewLifecycleOwner
        ) { _, result ->
            val userIds = result.getStringArray("selected_user_ids")
                ?: arrayOf()
            // An empty selection changes nothing.
            if (userIds.isEmpty()) {
                return@setFragmentResultListener
            }
            val oldData = viewModel.ooi.value
            // Invites need a stored activity id, so without one neither the invite nor the
            // participant list is touched.
            val id = oldData?.id ?: return@setFragmentResultListener
            // Sent in the background with no callback. The local list below is updated whatever
            // the call's outcome.
            RepositoryManager.instance(context).teamActivities.invite(id, userIds.asList())
                .async(null)
            viewModel.update {
                // Replaces the participant list with only the ids from this pick.
                val tourParticipants = userIds.map { buddyId ->
                    TeamActivityParticipant.builder().id(buddyId).build()
                }
                participants(tourParticipants)
            }
            // One user shows the singular string. Three users fill "{0}" in the plural string with
            // "3".
            participantsButton?.subText = when (userIds.size) {
                0 -> getString(R.string.teamActivity_members0)
                1 -> getString(R.string.teamActivity_members1)
                else -> StringFormatter.from(requireContext(), R.string.teamActivity_membersN)
                    .placeholder("{0}", userIds.size.toString())
                    .format()
            }
        }

        sharedTeamActivityCreationViewModel.selectedDuration.observe(safeViewLifecycleOwner, { pair ->
            pair ?: return@observe
            durationButton?.subText = pair.first
            viewModel.update {
                // pair.second becomes the stored name and pair.first the title, which is also the
                // text shown on the button.
                duration(TeamActivityDuration.builder().name(pair.second).title(pair.first).build())
            }
        })

        // Runs on every view creation, but the gallery is added only when its container is empty.
        showTourContent(tourId)

        sharedTeamActivityCreationViewModel.getRelatedTour(tourId).observe(safeViewLifecycleOwner, { relatedOoi ->
            relatedOoi ?: return@observe
            viewModel.update {
                // Converts the related tour into the activity's target content.
                targetContent(relatedOoi.toRelatedOoi())
            }
            // The hint doubles as the fallback title used in saveTeamActivity when the field is
            // left empty.
            titleField?.hint = relatedOoi.title
            viewModel.update {
                title(relatedOoi.title)
            }
        })

        // Observed once, so later emissions cannot overwrite a category picked by hand.
        sharedTeamActivityCreationViewModel.getTour(tourId).observeOnce(safeViewLifecycleOwner, {
            onTourChanged(it)
        })

        sharedTeamActivityCreationViewModel.selectedTime.observe(safeViewLifecycleOwner, { millis ->
            millis ?: return@observe
            selectedTimeMillis = millis
            // The date label joins the weekday with the date and year, each formatted separately
            // from the same millis.
            dateView?.text = "${dateFormatter.from(millis).format(DateUtils.FORMAT_SHOW_WEEKDAY)}, ${dateFormatter.from(millis).format(dateStyle)}"
            timeView?.text = dateFormatter.from(millis).format(timeStyle)
            viewModel.update {
                // Stored as an ISO 8601 string, not raw millis.
                timeOfStartActivity(TimestampUtils.iso8601Timestamp(millis))
            }
        })
    }

    private fun saveTeamActivity() {
        // Must run before validation and the save, so text still held by a watcher reaches the
        // builder.
        flushTextWatchers()
        if (!isDateTimeValid) {
            return
        }
        viewModel.update {
            // Falls back to the hint, which holds the related tour's title, when the user typed
            // nothing.
            val title = if (titleField?.text.isNullOrEmpty()) {
                titleField?.hint?.toString()
            } else {
                titleField?.text?.toString()
            }
            title(title)
        }
        // Saves and asks for the CLOSE_SAVED navigation. The title update above is applied before
        // this call.
        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
    }

    override val isDeleteVisible: Boolean get() = false

    override val isTitleEditable: Boolean get() = false

    override val isMapEnabled: Boolean get() = false

    /**
     * Null data keeps the current loading state. Loaded data switches it to IDLE.
     */
    override fun onDataLoaded(data: TeamActivity?) {
        data ?: return
        setLoadingState(LoadingStateView.LoadingState.IDLE)
    }

    fun showTimePicker() {
        // The picker opens at the current hour and minute, using the device's 12 or 24 hour
        // setting.
        val calendar = Calendar.getInstance()
        showDialogIfAbsent(
            TimePickerFragment.newInstance(
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                DateFormat.is24HourFormat(requireContext())
            ), TimePickerFragment::class.java.name
        )
    }

    /**
     * Shows the error dialog itself as a side effect, so reading this property to check the form
     * also tells the user.
     */
    val isDateTimeValid: Boolean
        get() {
            val invalidDateTimeMessage =
                if (dateView?.text.isNullOrEmpty() || timeView?.text.isNullOrEmpty() || selectedTimeMillis <= System.currentTimeMillis()) {
                    getString(R.string.joint_trips_date_time_error_message)
                } else {
                    null
                }
            if (invalidDateTimeMessage != null) {
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(invalidDateTimeMessage)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok))
                        .build(),
                    null
                )
                return false
            }
            return true
        }

    /**
     * Chaining into the time picker means one tap on the date collects both parts.
     */
    override fun onDateSet(fragment: DatePickerFragment?, newDate: Long) {
        selectedDateMillis = newDate
        showTimePicker()
    }

    override fun onTimeSelected(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        val c = Calendar.getInstance()
        // Keeps the day and any seconds from the picked date and overwrites only the hour and
        // minute. For example, a date picked at 09:12:45 with 14:30 chosen gives 14:30:45 on that
        // day.
        c.timeInMillis = selectedDateMillis ?: 0L
        c[Calendar.HOUR_OF_DAY] = hourOfDay
        c[Calendar.MINUTE] = minute
        selectedTimeMillis = c.timeInMillis
        // The shared model feeds the value back to the selectedTime observer, which updates the
        // labels and the builder.
        sharedTeamActivityCreationViewModel.selectTime(c.timeInMillis)
    }

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // Handles only the discard dialog here. Positive saves, negative discards, and other
        // dialogs go to the base class.
        if ("discard_dialog" == fragment.tag) {
            fragment.dismiss()
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> saveTeamActivity()
                DialogInterface.BUTTON_NEGATIVE -> closeAfterDiscard()
            }
            return
        }
        super.onClick(fragment, which)
    }

    fun showTourContent(tourId: String?) {
        tourId ?: return
        // After recreation the restored child fragment is kept, so no second gallery is added.
        if (childFragmentManager.findFragmentById(R.id.tour_content_container) == null) {
            // Two columns and no swipe-to-refresh or nested scrolling, with the tour id as the
            // only data source.
            tourContentFragment = SnippetGalleryFragment.createBuilder()
                .setHeaderVisible(true)
                .setOptions(
                    SnippetListFragment.newBuilder()
                        .setColumns(2)
                        .setBackgroundColor(R.color.oa_white)
                        // 1 dp between the items, with a divider line in it
                        .setDividerConfiguration(DisplayOptions.newBuilder().setTextSize(1).setVerified(true).build())
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setNestedScrolling(false)
                        .setDataSourceIds(listOf(tourId))
                )
                .build()
            // commitNow attaches the gallery synchronously, before this method returns.
            tourContentFragment?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.tour_content_container, it)
                    .commitNow()
            }
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        viewModel.update {
            // Only the first selected category is used, for both the stored id and the button
            // text.
            val c = selectedCategories[0]
            activity(c.id)
            activityButton?.subText = c.title
        }
    }

    private fun onTourChanged(tour: Tour?) {
        tour ?: return
        // A tour with no category clears both the button text and the stored activity.
        activityButton?.subText = tour.category?.title
        viewModel.update {
            activity(tour.category?.id)
        }
    }

    companion object {

        private const val KEY_RELATED_TOUR_ID = "related_tour_id"

        @JvmStatic
        fun newInstance(relatedTourId: String): TeamActivityEditFragment {
            val args = Bundle().apply {
                // Stores the title resource under module_title_id next to the tour id that
                // onCreate requires.
                putInt("module_title_id", R.string.teamActivity)
                putString(KEY_RELATED_TOUR_ID, relatedTourId)
            }
            return TeamActivityEditFragment().apply {
                arguments = args
            }
        }
    }
}
