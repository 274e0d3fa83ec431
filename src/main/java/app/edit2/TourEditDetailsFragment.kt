/*
 * Edits a tour's ratings, best season, winter details, attributes and path statistics on one
 * screen. onCreate loads the edit state from the saved instance state or from the arguments packed
 * by newInstance. onCreateView binds that state to the classification, season and stats views, and
 * onActivityCreated adds one selection button per tag group loaded for the category. Each user
 * change updates the local field and is forwarded to listener; the child pickers (selection
 * fragments and the date, time and duration dialogs) report back through the listener interfaces
 * this class implements. onSaveInstanceState writes all ten edit-state fields under the same keys,
 * so recreation restores the edit in progress.
 */
package app.edit2

import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.dialog.DatePickerFragment
import app.dialog.TimePickerFragment
import app.extensions.canExecuteTransaction
import app.extensions.toRatingInfoBuilder
import app.extensions.toSeasonBuilder
import app.ui.binding.LayoutHolder
import app.viewmodel.CategoryContentViewModel
import androidx.annotation.Keep
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.utils.parcelable.ooi.SeasonWrapper
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.SelectionFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.TreePickerFragment.TreeItem
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.DurationPickerDialog
import com.zendelix.showcase.framework.views.SeasonsView
import com.zendelix.showcase.framework.views.TourStatsView
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import formatting.DateFormatter
import formatting.TextFormatter
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.floor

/**
 * Fragment which allows setting details of a [Tour].
 */
class TourEditDetailsFragment : ToolbarFragment(), SelectionFragment.SelectionListener,
    DatePickerFragment.DatePickerListener, TimePickerFragment.TimePickerListener, TourStatsView.EditListener,
    DurationPickerDialog.DurationListener {

    /**
     * Rating inputs; each reports a new value through the lambda set in onCreateView, which routes
     * it to the matching set...Rating method.
     */
    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null
    /**
     * Both buttons are made visible only when the category's resolvable views include the matching
     * cross-country skiing entry.
     */
    private var skiingTechniqueButton: SelectionButton? = null
    private var lastGroomingButton: SelectionButton? = null

    private var seasonsView: SeasonsView? = null

    private var tourStatsView: TourStatsView? = null

    /**
     * Current ratings; each change replaces it with a rebuilt copy instead of mutating it.
     */
    private var ratingInfo: RatingInfo? = null
    private var season: Season? = null
    /**
     * Updated from the stats view through onTourEdited and kept in the saved state.
     */
    private var tourClientEdit: TourClientEdit? = null
    private var metrics: Metrics? = null
    private var tourPathSummary: TourPathSummary? = null

    private var attributeContainer: LinearLayout? = null

    /**
     * Names (TreeItem tags) of the selected tag-group attributes; used to preselect items when the
     * tag-group buttons are built.
     */
    private var selectedAttributes: MutableList<String>? = null
    private var lastGrooming: Long? = null // Unix time in milliseconds
    private var skiingTechniques: List<SkiingTechnique>? = null
    private var categoryId: String? = null
    /**
     * Date picked in the date dialog, held until the time dialog completes it into lastGrooming;
     * it is saved with the state, so the pair survives recreation between the two dialogs.
     */
    private var temporaryLastGrooming: Long? = null

    /**
     * Initialised in onCreate, so it must not be used before then.
     */
    private lateinit var dateFormatter: DateFormatter

    // Format flags for the last grooming date.
    private val dateFormatFlags = 21

    /**
     * Created in onCreate; loadResolvableViews and loadTagGroups are observed only after that.
     */
    private lateinit var viewModel: CategoryContentViewModel

    /**
     * Receives changes to the edited details.
     */
    @BaseFragment.Delegate
    var listener: EditDetailsListener? = null

    /**
     * Interface for clients wanting to listen to changes to specific details
     */
    interface EditDetailsListener {
        /**
         * key says which of the four ratings changed; value is the new classification.
         */
        fun onRatingChanged(key: RatingCategory, value: Int)

        fun onTourClientEditChanged(tourClientEdit: TourClientEdit)

        fun onWinterInfoChanged(winterInfo: WinterInfo)

        fun onSeasonChanged(season: Season)

        /**
         * selected tells whether item was added to or removed from the attributes.
         */
        fun onAttributeToggled(item: TreeItem?, selected: Boolean)
    }

    // ------------------------------------------------------------------------------------
    // region Lifecycle
    // ------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives
        // configuration changes of the fragment.
        viewModel = ViewModelProvider(this).get(CategoryContentViewModel::class.java)

        dateFormatter = TextFormatter.create(requireContext()).dateFormatter()

        // Saved state takes priority over arguments, so edits made before recreation are kept
        // instead of being reset to the tour's original values.
        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState, KEY_RATING_INFO)
            season = (savedInstanceState.getParcelable<Parcelable>(KEY_SEASON) as? SeasonWrapper)?.value()
            selectedAttributes = savedInstanceState.getStringArrayList(KEY_SELECTED_ATTRIBUTES)
            // Bundle.getLong returns 0 for a missing key; 0 is treated as "no grooming date"
            // wherever lastGrooming is read.
            lastGrooming = savedInstanceState.getLong(KEY_LAST_GROOMING)
            // SkiingTechnique.valueOf throws on any string that is not an enum constant name.
            skiingTechniques = savedInstanceState.getStringArrayList(KEY_SKIING_TECHNIQUE)?.map {
                SkiingTechnique.valueOf(it)
            }
            categoryId = savedInstanceState.getString(KEY_CATEGORY_ID)
            temporaryLastGrooming = savedInstanceState.getLong(KEY_TEMPORARY_LAST_GROOMING)
            tourClientEdit = BundleUtils.getTourClientEdit(savedInstanceState, KEY_TOUR_CLIENT_EDIT)
            tourPathSummary = BundleUtils.getTourPathSummary(savedInstanceState, KEY_TOUR_PATH_SUMMARY)
            metrics = BundleUtils.getMetrics(savedInstanceState, KEY_TOUR_METRICS)
        } else {
            ratingInfo = arguments?.let { BundleUtils.getRatingInfo(it, KEY_RATING_INFO) }
            season = (arguments?.getParcelable<Parcelable>(KEY_SEASON) as SeasonWrapper?)?.value()
            selectedAttributes =
                arguments?.getStringArrayList(KEY_SELECTED_ATTRIBUTES)?.toMutableList() ?: mutableListOf()
            // Null only when there are no arguments at all; a missing key gives 0.
            lastGrooming = arguments?.getLong(KEY_LAST_GROOMING)
            skiingTechniques = arguments?.getStringArrayList(KEY_SKIING_TECHNIQUE)
                ?.map { SkiingTechnique.valueOf(it) }?.toMutableList() ?: mutableListOf()
            categoryId = arguments?.getString(KEY_CATEGORY_ID)
            tourClientEdit = BundleUtils.getTourClientEdit(arguments, KEY_TOUR_CLIENT_EDIT)
            tourPathSummary = BundleUtils.getTourPathSummary(arguments, KEY_TOUR_PATH_SUMMARY)
            metrics = BundleUtils.getMetrics(arguments, KEY_TOUR_METRICS)
        }
    }

    /**
     * Inflates the layout, caches the views, seeds them from the fields restored in onCreate and
     * wires their listeners; .view then yields the root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = LayoutHolder
        .inflate(AppR.layout.fragment_edit_details_module, inflater, container)
        .also { layout ->
            // Toolbar
            (layout.findView(AppR.id.toolbar) as Toolbar?).let { toolbar ->
                setupToolbar(toolbar)
            }

            experienceView = layout.findView(AppR.id.edit_tour_experience) as ClassificationView?
            landscapeView = layout.findView(AppR.id.edit_tour_landscape) as ClassificationView?
            staminaView = layout.findView(AppR.id.edit_tour_stamina) as ClassificationView?
            techniqueView = layout.findView(AppR.id.edit_tour_technique) as ClassificationView?
            skiingTechniqueButton = layout.findView(AppR.id.btn_skiing_technique) as SelectionButton?
            lastGroomingButton = layout.findView(AppR.id.btn_last_grooming) as SelectionButton?
            seasonsView = layout.findView(AppR.id.edit_tour_best_season) as SeasonsView?
            attributeContainer = layout.findView(AppR.id.edit_details_attribute_container) as LinearLayout?

            tourStatsView = (layout.findView(AppR.id.tour_summary_view) as TourStatsView?)?.apply {
                // Clicking the duration input on the stats view opens the duration dialog.
                setDurationInputOnClickListener {
                    showDurationPicker(it)
                }
            }

            // reattach listener if DurationPickerDialog is displayed after reorientation
            (childFragmentManager.findFragmentByTag(DURATION_PICKER) as? DurationPickerDialog)?.let { durationPickerDialog ->
                tourStatsView?.let { durationPickerDialog.setListener(it) }
            }
            // Without this default, the ?.newBuilder() chains in the rating setters would keep
            // ratingInfo null and drop every rating change.
            if (ratingInfo == null) {
                ratingInfo = ratingInfo.toRatingInfoBuilder().build()
            }
            // Categories without a value show as 0.
            experienceView?.setClassification(ratingInfo?.experience ?: 0)
            landscapeView?.setClassification(ratingInfo?.landscape ?: 0)
            staminaView?.setClassification(ratingInfo?.stamina ?: 0)
            techniqueView?.setClassification(ratingInfo?.technique ?: 0)

            // The stats view gets the path summary, client edit and metrics restored in onCreate.
            tourStatsView?.setData(tourPathSummary, tourClientEdit, metrics)

            // Each classification view forwards to its own setter, which notifies listener and
            // rebuilds ratingInfo.
            experienceView?.setListener { rating ->
                setExperienceRating(rating)
            }

            landscapeView?.setListener { rating ->
                setLandscapeRating(rating)
            }

            staminaView?.setListener { rating ->
                setStaminaRating(rating)
            }

            techniqueView?.setListener { rating ->
                setTechniqueRating(rating)
            }

            // The stats view reports edits to onTourEdited.
            tourStatsView?.setListener(this)

            // Hidden by default; it is shown below only when at least one of the two winter
            // entries appears in the resolvable views.
            val winterInfoLayout = layout.findView(AppR.id.layout_winter_info) as ViewGroup?
            winterInfoLayout?.visibility = View.GONE

            // The winter options need both a category id and the boolean resource flag; without
            // either, the section stays hidden.
            categoryId?.let { categoryId ->
                if (resources.getBoolean(R.bool.dms__enabled)) {
                    viewModel.loadResolvableViews(categoryId).observe(lifecycleOwner) { views: List<ResolvableView> ->
                        if (views.contains(ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT)) {
                            winterInfoLayout?.visibility = View.VISIBLE

                            skiingTechniqueButton?.visibility = View.VISIBLE
                            // For example, techniques [CLASSIC, SKATING] show as their two
                            // localized names joined by ", ".
                            skiingTechniqueButton?.setSubText(skiingTechniqueNames?.joinToString(", "))
                            skiingTechniqueButton?.setOnClickListener {
                                showSkiingTechniquePicker(it)
                            }
                        }

                        if (views.contains(ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING)) {
                            winterInfoLayout?.visibility = View.VISIBLE

                            lastGroomingButton?.visibility = View.VISIBLE
                            // 0 and null both mean no date and leave the sub text null; any other
                            // value is formatted with dateFormatFlags.
                            lastGroomingButton?.setSubText((lastGrooming ?: 0L).takeIf { it != 0L }?.let {
                                dateFormatter.formatDate(it).asString(dateFormatFlags)
                            })
                            lastGroomingButton?.setOnClickListener {
                                showLastGroomingPicker(it)
                            }
                        }
                    }
                }
            }

            if (season == null) {
                season = season.toSeasonBuilder().build()
            }

            // The view may adjust the season for two-state toggle mode, and its result becomes the
            // working value.
            season = seasonsView?.resolveSeason(SeasonsView.Mode.TWO_STATE_TOGGLE, season)
            seasonsView?.setListener { season ->
                setSeason(season)
            }
        }.view.also { markInsetsHandled(it) }

    /**
     * Nulls are written as 0L or empty lists, so after a restore, 0 and empty mean unset.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        BundleUtils.put(outState, KEY_RATING_INFO, ratingInfo)
        outState.putParcelable(KEY_SEASON, SeasonWrapper(season))
        outState.putStringArrayList(KEY_SELECTED_ATTRIBUTES, ArrayList(selectedAttributes ?: emptyList()))
        outState.putLong(KEY_LAST_GROOMING, lastGrooming ?: 0L)
        outState.putString(KEY_CATEGORY_ID, categoryId)
        // Techniques are stored by enum name and turned back into constants with valueOf in
        // onCreate.
        outState.putStringArrayList(KEY_SKIING_TECHNIQUE, ArrayList(skiingTechniques?.map {
            it.name
        } ?: emptyList()))
        outState.putLong(KEY_TEMPORARY_LAST_GROOMING, temporaryLastGrooming ?: 0L)
        BundleUtils.put(outState, KEY_TOUR_PATH_SUMMARY, tourPathSummary)
        BundleUtils.put(outState, KEY_TOUR_CLIENT_EDIT, tourClientEdit)
        BundleUtils.put(outState, KEY_TOUR_METRICS, metrics)
    }

    /**
     * Builds the tag-group buttons when the category's tag groups load, adding a button to
     * attributeContainer for each group in every emitted list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        categoryId?.let { categoryId ->
            viewModel.loadTagGroups(categoryId).observe(lifecycleOwner) {
                it?.forEachIndexed { index, tagGroup: TagGroup ->
                    val button = SelectionButton(requireContext()).apply {
                        setText(tagGroup.title)
                        // The tag is the title plus the index; for example, group "Terrain" at
                        // index 2 gets "Terrain2". It is also used as the fragment tag, so
                        // onSelectionChanged can find this button again.
                        tag = tagGroup.title + index
                    }
                    val selectedSubCategories = ArrayList<String>()
                    val options = tagGroup.tags.map {
                        // The item tag is the tag name, the value selectedAttributes stores; the
                        // title is what the button's sub text shows.
                        val item = TreeItem(it.title, it.name, null, -1, null)
                        // Items already among the tour's attributes start selected, and their
                        // titles seed the sub text.
                        if (selectedAttributes?.contains(it.name) == true) {
                            item.setSelected(true)
                            selectedSubCategories.add(it.title)
                        }
                        item
                    }

                    button.setOnClickListener { view ->
                        val f = SelectionFragment.newInstance(options, false, false)

                        // The transaction runs only when canExecuteTransaction returns true;
                        // otherwise the tap does nothing.
                        if (canExecuteTransaction()) {
                            // Replacing into the sub-module container with a back stack entry lets
                            // Back return to this screen.
                            childFragmentManager.beginTransaction()
                                .replace(AppR.id.fragment_container_sub_module, f, button.tag as String)
                                .addToBackStack(null)
                                .commit()
                        }
                    }
                    button.setSubText(selectedSubCategories.joinToString(", "))
                    attributeContainer?.addView(button)
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // endregion

    /**
     * Sends the new experience [value] to the [listener] and updates the rating locally.
     */
    private fun setExperienceRating(value: Int) {
        // The listener is notified first; the ?. chain leaves ratingInfo null if it was never set.
        listener?.onRatingChanged(RatingCategory.EXPERIENCE, value)
        ratingInfo = ratingInfo?.newBuilder()?.experience(value)?.build()
    }

    private fun setLandscapeRating(value: Int) {
        listener?.onRatingChanged(RatingCategory.LANDSCAPE, value)
        ratingInfo = ratingInfo?.newBuilder()?.landscape(value)?.build()
    }

    private fun setStaminaRating(value: Int) {
        listener?.onRatingChanged(RatingCategory.STAMINA, value)
        ratingInfo = ratingInfo?.newBuilder()?.stamina(value)?.build()
    }

    private fun setTechniqueRating(value: Int) {
        listener?.onRatingChanged(RatingCategory.TECHNIQUE, value)
        ratingInfo = ratingInfo?.newBuilder()?.technique(value)?.build()
    }

    /**
     * Maps only CLASSIC and SKATING to strings; mapNotNull drops any other technique instead of
     * showing it.
     */
    private val skiingTechniqueNames: List<String>?
        get() = skiingTechniques?.mapNotNull {
            when (it) {
                SkiingTechnique.SKATING -> {
                    resources.getString(R.string.skating)
                }
                SkiingTechnique.CLASSIC -> {
                    resources.getString(R.string.classic)
                }
                else -> {
                    null
                }
            }
        }

    /**
     * Offers exactly two options whose tags are the enum names, so onSelectionChanged can rebuild
     * them with valueOf; techniques already chosen start selected.
     */
    private fun showSkiingTechniquePicker(view: View) {
        val options = listOf(
            TreeItem(
                resources.getString(R.string.classic), SkiingTechnique.CLASSIC.name, null, -1, null
            ).apply {
                setSelected(skiingTechniques?.contains(SkiingTechnique.CLASSIC) ?: false)
            }, TreeItem(
                resources.getString(R.string.skating), SkiingTechnique.SKATING.name, null, -1, null
            ).apply {
                setSelected(skiingTechniques?.contains(SkiingTechnique.SKATING) ?: false)
            }
        )

        val f = SelectionFragment.newInstance(options, false, false)

        // The picker is tagged SKIING_TECHNIQUE_PICKER, which onSelectionChanged uses to tell it
        // apart from the tag-group pickers.
        if (canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .replace(AppR.id.fragment_container_sub_module, f, SKIING_TECHNIQUE_PICKER)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Opens the date dialog under its class name as tag; the chosen date arrives in
     * onDateSelected.
     */
    private fun showLastGroomingPicker(view: View) {
        val dialog = DatePickerFragment.newInstance(
            Calendar.getInstance().timeInMillis, 0L, Calendar.getInstance().timeInMillis
        )

        showDialogIfAbsent(dialog, DatePickerFragment::class.java.name)
    }

    /**
     * Two kinds of selection fragment report here, told apart by fragment tag: the skiing
     * technique picker, or a tag-group picker whose tag matches its button.
     */
    override fun onSelectionChanged(
        fragment: SelectionFragment?,
        item: TreeItem?,
        selected: Boolean,
        allSelectedItems: List<TreeItem>?
    ) {
        if (fragment?.tag == SKIING_TECHNIQUE_PICKER) {
            // The whole selection replaces the list, so the order follows allSelectedItems; an
            // empty or null selection clears it.
            skiingTechniques = allSelectedItems?.map { SkiingTechnique.valueOf(it.tag) }?.toMutableList() ?: mutableListOf()
            skiingTechniqueButton?.setSubText(skiingTechniqueNames?.joinToString(", "))
            updateWinterInfo()
        } else {
            // The sub text lists the titles of all selected items; for example, two selected items
            // titled A and B give "A, B".
            attributeContainer?.findViewWithTag<SelectionButton>(fragment?.tag)
                ?.setSubText(allSelectedItems?.joinToString(", ") { it.title })

            val key = item?.tag
            // A null key is never added; deselecting removes one occurrence of the key.
            if (selected && key != null) {
                selectedAttributes?.add(key)
            } else {
                key?.let {
                    selectedAttributes?.remove(it)
                }
            }
            listener?.onAttributeToggled(item, selected)
        }
    }

    override fun onDateSelected(fragment: DatePickerFragment?, newDate: Long) {
        // Save chosen date
        temporaryLastGrooming = newDate

        // Sent before the time is chosen, so it still carries the previous lastGrooming, because
        // temporaryLastGrooming is not part of WinterInfo.
        updateWinterInfo()

        // Show time picker
        val calendar = Calendar.getInstance()
        // The time dialog starts at the current hour and minute and follows the device's 24-hour
        // setting.
        showDialogIfAbsent(
            TimePickerFragment.newInstance(
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                DateFormat.is24HourFormat(requireContext())
            ), TimePickerFragment::class.java.name
        )
    }

    /**
     * For example, a picked day at 00:00 plus 14:05 gives that day at 14:05 in the default time
     * zone. Seconds and millis stay as they were in the picked date, and a missing temporary date
     * starts from 0 millis.
     */
    override fun onTimeSelected(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        // Combine date and time to complete timestamp
        val calendar = Calendar.getInstance().also { it.timeInMillis = temporaryLastGrooming ?: 0L }
        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        calendar[Calendar.MINUTE] = minute
        lastGrooming = calendar.timeInMillis

        lastGroomingButton?.setSubText((lastGrooming ?: 0L).let {
            dateFormatter.formatDate(it).asString(dateFormatFlags)
        })

        updateWinterInfo()
    }

    /**
     * Sends a complete WinterInfo each time: the techniques as a set (duplicates collapse, empty
     * when there are none) and the last grooming as ISO 8601 only when it is non-zero.
     */
    private fun updateWinterInfo() {
        listener?.onWinterInfoChanged(WinterInfo.builder()
            .crossCountrySkiingTechniques(skiingTechniques?.toSet() ?: setOf())
            .lastGrooming(lastGrooming?.takeIf { it != 0L }?.let { TimestampUtils.iso8601Timestamp(it) })
            .build())
    }

    /**
     * Forwards to the stats view, which owns the duration field.
     */
    override fun onDurationSelected(fragment: DurationPickerDialog, days: Int, hours: Int, minutes: Int) {
        tourStatsView?.onDurationSelected(fragment, days, hours, minutes)
    }

    /**
     * Keeps the copy that is saved with the state, then passes it on.
     */
    override fun onTourEdited(tourClientEdit: TourClientEdit) {
        this.tourClientEdit = tourClientEdit
        listener?.onTourClientEditChanged(tourClientEdit)
    }

    /**
     * Splits a duration in minutes for the dialog; for example, 1590 gives days
     * floor(1590/1440)=1, hours floor(1590/60 % 24)=2 and minutes 1590 % 60=30. A null summary
     * gives 0, 0, 0.
     */
    private fun showDurationPicker(pathSummary: TourPathSummary?) {
        val days = pathSummary?.run { floor((duration / MINUTES_PER_DAY).toDouble()).toInt() } ?: 0
        val hours = pathSummary?.run { floor((duration / MINUTES_PER_HOUR % HOURS_PER_DAY).toDouble()).toInt() } ?: 0
        val minutes = pathSummary?.run { (duration % MINUTES_PER_HOUR).toInt() } ?: 0

        // The dialog is shown first and then configured with hours 0..HOURS_PER_DAY, days 0..300,
        // the stats view as listener and the preset values.
        DurationPickerDialog().also {
            showDialogIfAbsent(it, DURATION_PICKER)

            it.setHourRange(0, HOURS_PER_DAY)
            it.setDayRange(0, 300)
            tourStatsView?.let { view -> it.setListener(view) }
            it.setSelectedValues(days, hours, minutes)
        }
    }

    /**
     * Key of a rating in the [ratingInfo] state
     */
    enum class RatingCategory {
        /**
         * Constant for experience
         */
        EXPERIENCE,
        /**
         * Constant for landscape
         */
        LANDSCAPE,
        /**
         * Constant for stamina
         */
        STAMINA,
        /**
         * Constant for technique
         */
        TECHNIQUE
    }

    // ------------------------------------------------------------------------------------
    // region Season
    // ------------------------------------------------------------------------------------

    /**
     * Sets and forwards a [season].
     */
    private fun setSeason(season: Season) {
        // The listener is notified before the local season is replaced.
        listener?.onSeasonChanged(season)
        this.season = season
    }

    // ------------------------------------------------------------------------------------
    // endregion

    companion object {
        /**
         * Bundle keys shared by newInstance, onCreate and onSaveInstanceState; renaming one stops
         * values stored under the old key from being read back.
         */
        private const val KEY_MODULE_TITLE_ID = "module_title_id"
        private const val KEY_RATING_INFO = "rating_info"
        private const val KEY_SEASON = "season"
        private const val KEY_SKIING_TECHNIQUE = "skiing_technique"
        private const val KEY_LAST_GROOMING = "last_grooming"
        private const val KEY_SELECTED_ATTRIBUTES = "selected_attributes"
        private const val KEY_CATEGORY_ID = "category_id"
        private const val KEY_TEMPORARY_LAST_GROOMING = "temporary_last_grooming"
        private const val KEY_TOUR_PATH_SUMMARY = "tour_path_summary"
        private const val KEY_TOUR_CLIENT_EDIT = "tour_client_edit"
        private const val KEY_TOUR_METRICS = "tour_metrics"

        /**
         * SKIING_TECHNIQUE_PICKER lets onSelectionChanged tell the technique picker apart;
         * DURATION_PICKER lets onCreateView find the dialog again after recreation.
         */
        private const val SKIING_TECHNIQUE_PICKER = "skiing_technique_picker"
        private const val DURATION_PICKER = "duration_picker"

        /**
         * Used by showDurationPicker to split a minute count into days, hours and minutes.
         */
        private const val MINUTES_PER_DAY = 1440
        private const val MINUTES_PER_HOUR = 60
        private const val HOURS_PER_DAY = 24

        /**
         * Creates a new instance of this fragment.
         *
         * @param ooi The [Tour] to use in this fragment
         * @return A new [TourEditDetailsFragment] instance
         */
        @Keep
        fun newInstance(ooi: OoiDetailed) = TourEditDetailsFragment().apply {
            // The category id is always stored; the tour-only extras are added only for objects of
            // type TOUR.
            arguments = Bundle().also { bundle ->
                bundle.putInt(KEY_MODULE_TITLE_ID, R.string.details)
                bundle.putString(KEY_CATEGORY_ID, ooi.category.id)

                if (ooi.type == OoiType.TOUR) {
                    val tour = ooi as? Tour

                    BundleUtils.put(bundle, KEY_RATING_INFO, tour?.ratingInfo)
                    tour?.properties?.let { properties ->
                        bundle.putStringArrayList(KEY_SELECTED_ATTRIBUTES, ArrayList(properties.map { it.name }))
                    }
                    bundle.putParcelable(KEY_SEASON, SeasonWrapper(tour?.season))

                    // Winter techniques are stored by enum name, and the last grooming is
                    // converted from ISO 8601 text to millis.
                    tour?.winterInfo?.let {
                        it.crossCountrySkiingTechniques?.let { skiingTechnique ->
                            bundle.putStringArrayList(
                                KEY_SKIING_TECHNIQUE, ArrayList(skiingTechnique.map {
                                    it.name
                                })
                            )
                        }

                        it.lastGrooming?.let { lastGrooming ->
                            bundle.putLong(
                                KEY_LAST_GROOMING, TimestampUtils.millisFromIso8601Timestamp(lastGrooming)
                            )
                        }
                    }
                    // Each of these is stored only when present, so onCreate finds the key absent
                    // for any missing part.
                    tour?.path?.meta?.summary?.let { BundleUtils.put(bundle, KEY_TOUR_PATH_SUMMARY, it) }
                    tour?.metrics?.let { BundleUtils.put(bundle, KEY_TOUR_METRICS, it) }
                    tour?.clientEdit?.let { BundleUtils.put(bundle, KEY_TOUR_CLIENT_EDIT, it) }
                }
            }
        }
    }
}
