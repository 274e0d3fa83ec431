/*
 * Edits a facility's long text, reachability text, activities, reachability type and touristic
 * ways. newInstance packs the initial values into the arguments bundle, and onCreateView reads
 * them back to fill the views. Edits leave through Listener: text watchers report typing, and the
 * picker and dialog callbacks this class implements update the button subtexts, local selection
 * fields and the listener. Reachability options are loaded through the view model on each button
 * click and shown in a single-choice dialog whose choice comes back in onClick. Only the
 * reachability choice is kept across recreation, through onSaveInstanceState.
 */
package app.edit2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import app.dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.livedata.CategoryTreeLiveData
import app.picker.CategoryPickerFragment
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.ui.binding.LayoutHolder
import app.viewmodel.PlatformDataViewModel
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

class FacilityDetailsFragment : ToolbarFragment(), TouristicWayPickerFragment.SelectionListener, CategoryPickerFragment.CategoryPickerListener, AlertDialogFragment.ButtonClickListener {

    /**
     * Every callback passes the whole current value, e.g. onTextChanged sends the full text of
     * that section on each edit, not a diff.
     */
    interface Listener {
        fun onTextChanged(key: Section, text: String)
        fun onActivitiesChanged(activities: List<Category>)
        fun onReachabilityChanged(reachability: PlatformDataObject)
        fun onTouristicWaysChanged(touristicWays: List<PlatformDataObject>)
    }

    companion object {
        /**
         * The reachability type id is wrapped in a PlatformDataObject built with only its id set.
         */
        @Keep
        fun createFromFacility(facility: Facility) = newInstance(
            getTextValues(facility.texts),
            facility.activities,
            facility.category,
            facility.touristicWays,
            facility.reachabilityType?.let { PlatformDataObject.builder().id(it).build() },
            facility.texts?.reachabilityText,
        )

        /**
         * Each text value is stored under its Section enum name, which onCreateView reads back
         * with Section.X.name. A section missing from the map leaves no key, so getString returns
         * null for it.
         */
        @Keep
        fun newInstance(
            textValues: Map<Section, String>,
            categories: List<Category>,
            category: Category?,
            touristicWays: List<PlatformDataObject>,
            reachabilityType: PlatformDataObject?,
            reachabilityText: String?,
        ): FacilityDetailsFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.details)
            textValues.forEach { args.putString(it.key.name, it.value) }
            BundleUtils.putCategories(args, "arg_activities", categories)
            BundleUtils.putPlatformDataObjects(args, "arg_touristic_ways", touristicWays)
            BundleUtils.put(args, "arg_category", category)
            BundleUtils.put(args, "arg_facility_reachability", reachabilityType)
            args.putString("arg_facility_reachability_text", reachabilityText)
            val fragment = FacilityDetailsFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Null texts or null fields are dropped, so the map holds only sections with a value. For
         * example, long="abc" and reachabilityText=null give {LONG="abc"}. The !! cannot fail
         * because nulls are already filtered out.
         */
        private fun getTextValues(texts: Texts?) =
            mapOf(
                Pair(Section.LONG, texts?.long),
                Pair(Section.REACHABILITY, texts?.reachabilityText),
            )
                .filterValues { it != null }
                .mapValues { it.value!! }
    }

    /**
     * Every outbound call uses ?., so while this is null, updates are dropped.
     */
    @BaseFragment.Delegate
    private var listener: Listener? = null
    /**
     * Created in onCreate and scoped to this fragment. The reachability click handler depends on
     * it.
     */
    private lateinit var viewModel: PlatformDataViewModel
    private var activitiesButton: SelectionButton? = null
    private var reachabilityButton: SelectionButton? = null
    private var touristicWaysButton: SelectionButton? = null
    /**
     * Starts from the arguments in onCreateView and is replaced by onTouristicWaysSelected. It
     * supplies the preselection the next time the picker opens.
     */
    private var touristicWays: List<PlatformDataObject>? = null
    /**
     * -1 means no reachability choice in this instance. Otherwise it is an index into the dialog
     * list, where 0 is the inserted "not specified" entry.
     */
    private var selectedReachabilityIndex = -1
    /**
     * Null when the choice was index 0 or not valid.
     */
    private var selectedReachabilityTitle: String? = null
    /**
     * Null until the picker reports a selection. After that it wins over the argument activities
     * for preselection.
     */
    private var selectedActivities: List<Category>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[PlatformDataViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(AppR.layout.fragment_edit_facility_details_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(AppR.id.toolbar))

        val longTextView = holder.findEditText(AppR.id.edit_text_long)
        TextViewHelper.setTextIfUnfocused(longTextView, arguments?.getString(Section.LONG.name))
        // The watcher is added after the initial text is set, so filling the field cannot trigger
        // this watcher.
        longTextView?.addTextChangedListener(createTextWatcher(Section.LONG))

        activitiesButton = holder.findView(AppR.id.button_activities)
        val activities = arguments?.let { BundleUtils.getCategories(it, "arg_activities") }
        val category = arguments?.let { BundleUtils.getCategory(it, "arg_category") }
        val reachabilityType =
            BundleUtils.getPlatformDataObject(arguments, "arg_facility_reachability")

        // Falls back to -1 when there is no saved state or no saved key.
        selectedReachabilityIndex =
            savedInstanceState?.getInt("arg_selected_facility_reachability_index", -1) ?: -1
        selectedReachabilityTitle =
            savedInstanceState?.getString("arg_selected_facility_reachability_title")

        // Activities can only be edited for facilities of category 4501
        if (category?.id == "4501") {
            activitiesButton?.visibility = View.VISIBLE
            // The subtext is set only for a non-empty list; otherwise the layout's own subtext
            // stays.
            if (!activities.isNullOrEmpty()) {
                activitiesButton?.let {
                    it.setSubText(UriBuilder.joinTokens(
                        ", ",
                        activities.map { category -> category.title }))
                }
            }
        } else {
            activitiesButton?.visibility = View.GONE
        }

        activitiesButton?.setOnClickListener {
            hideKeyboard()

            val builder = CategoryPickerFragment.builder()
                .setTreeSource(CategoryTreeLiveData.TreeSource.ROUTING_TOUR_TREE)
                .setTitle(resources.getString(R.string.activities))
                .setShowAssumeButton(true)
                .setAllowParentSelection(true)
                .setSingleSelect(false)

            // Preselection matches by title, using the current selection or else the activities
            // passed in the arguments.
            val preselectedActivities = selectedActivities ?: activities
            if (preselectedActivities != null) {
                // toSet collapses activities that share a title into one preselected entry.
                builder.setPreselectedTitles(preselectedActivities.asSequence().map(ActivityTitleMapper).toSet())
            }

            // Replacing the sub-module container and adding to the back stack lets back navigation
            // return to this form.
            if (canExecuteTransaction()) {
                childFragmentManager
                    .beginTransaction()
                    .replace(AppR.id.fragment_container_sub_module, builder.build())
                    .addToBackStack(null)
                    .commit()
            }
        }

        reachabilityButton = holder.findView(AppR.id.btn_reachability)
        // A choice made in this instance (index >= 0) wins over the argument. For example, after
        // choosing index 0 the saved title is null, so the subtext becomes "" rather than the
        // argument's title.
        reachabilityButton?.setSubText(
            if (selectedReachabilityIndex >= 0) selectedReachabilityTitle ?: "" else reachabilityType?.title ?: ""
        )
        // Each click reloads the list through the view model and observes a single emission.
        reachabilityButton?.setOnClickListener {
            observeReachability(viewModel.loadReachabilities())
        }

        val reachabilityTextView = holder.findEditText(AppR.id.edit_text_ease_access)
        TextViewHelper.setTextIfUnfocused(reachabilityTextView, arguments?.getString(Section.REACHABILITY.name))
        reachabilityTextView?.addTextChangedListener(createTextWatcher(Section.REACHABILITY))

        touristicWaysButton = holder.findView(AppR.id.button_touristicways)
        touristicWays = arguments?.let { BundleUtils.getPlatformDataObjects(it, "arg_touristic_ways") }
        touristicWaysButton?.setSubText(
            UriBuilder.joinTokens(
                ", ",
                touristicWays?.map { it.title }
            )
        )
        touristicWaysButton?.setOnClickListener {
            // The guard runs before hideKeyboard, so a blocked click leaves the keyboard as it is.
            if (!canExecuteTransaction()) {
                return@setOnClickListener
            }

            hideKeyboard()

            val builder = TouristicWayPickerFragment.builder()
                .setTitle(resources.getString(R.string.touristicWays))
                .setShowAssumeButton(true)
                .setSingleSelect(false)

            touristicWays?.let {
                // Touristic ways are preselected by id, unlike activities, which match by title.
                builder.setPreselectedItems(it.asSequence().map(TouristicWayIdMapper).toList())
            }

            childFragmentManager
                .beginTransaction()
                .replace(AppR.id.fragment_container_sub_module, builder.build())
                .addToBackStack(null)
                .commit()
        }

        return holder.view.also {
            markInsetsHandled(it)
        }
    }

    /**
     * The keys here must match the ones onCreateView reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("arg_selected_facility_reachability_index", selectedReachabilityIndex)
        outState.putString("arg_selected_facility_reachability_title", selectedReachabilityTitle)
        super.onSaveInstanceState(outState)
    }

    /**
     * The trees are stored as List<Category>, which then serves as preselection for the activity
     * picker.
     */
    override fun onCategoriesSelected(activities: List<CategoryTree>) {
        activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        selectedActivities = activities
        listener?.onActivitiesChanged(activities)
    }

    override fun onTouristicWaysSelected(touristicWays: List<PlatformDataObject>) {
        touristicWaysButton?.setSubText(UriBuilder.joinTokens(", ", touristicWays.map { it.title }))
        this.touristicWays = touristicWays
        listener?.onTouristicWaysChanged(touristicWays)
    }

    /**
     * The dialog is dismissed for any dialog and any which. Only the reachability tag is acted on,
     * with which taken as the chosen item index.
     */
    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        dialog.dismiss()
        when (dialog.tag) {
            "arg_facility_reachability" -> {
                // The tags are the option ids, with "" in slot 0 for "not specified".
                val ids = dialog.getTags() ?: return
                val items = dialog.getItems() ?: return
                // Returns without change if the lists differ in length or which falls outside
                // them, e.g. a negative which.
                if (ids.size != items.size || (which < 0 || which >= items.size)) return
                val reachabilityType = PlatformDataObject.builder()
                    .id(ids[which])
                    .title(dialog.getItems()?.get(which))
                    .build()
                // Index 0 is the inserted "not specified" entry, so it clears the subtext. Any
                // other index also needs isValid to show its title.
                reachabilityButton?.setSubText(
                    if (reachabilityType.isValid && which > 0) {
                        reachabilityType.title
                    } else {
                        null
                    }
                )
                // Index 0 is stored too, so reopening the dialog checks 0 and a rebuilt view shows
                // "".
                selectedReachabilityIndex = which
                selectedReachabilityTitle =
                    if (reachabilityType.isValid && which > 0) reachabilityType.title else null
                // The listener is called even for index 0, with the empty id taken from the tag.
                listener?.onReachabilityChanged(reachabilityType)
            }
        }
    }

    /**
     * Each text field gets its own watcher, bound to its section.
     */
    private fun createTextWatcher(section: Section): TextWatcher =
        object : SimpleTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                listener?.onTextChanged(section, editable.toString())
            }
        }

    /**
     * A null emission counts as a failed load: the cache is cleared, a toast is shown and no
     * dialog opens.
     */
    private fun observeReachability(data: LiveData<List<PlatformDataObject>>) {
        data.observeOnce(safeViewLifecycleOwner) {
            if (it == null) {
                viewModel.clearCache()

                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
                return@observeOnce
            }

            // "not specified" is prepended at index 0, so each loaded item sits one index later.
            // The ids get the same shift, which keeps the two lists aligned for onClick.
            val items = it.map(TouristicWayTitleMapper).toMutableList().apply {
                add(0, getString(R.string.notSpecified))
            }.toList()

            val ids = it.map(TouristicWayIdNullableMapper).toMutableList().apply {
                add(0, null)
            }.toList()

            val selectedObject = arguments?.run {
                BundleUtils.getPlatformDataObject(this, "arg_facility_reachability")
            }

            // A prior choice in this instance wins. Otherwise the argument id is looked up in ids;
            // if it is absent, indexOf gives -1, which is shown below as 0.
            val checkedIndex = when {
                selectedReachabilityIndex >= 0 -> selectedReachabilityIndex
                selectedObject != null -> ids.indexOf(selectedObject.id)
                else -> 0
            }

            val dialog = AlertDialogFragment.builder()
                .setSingleChoiceItems(items, if (checkedIndex != -1) checkedIndex else 0)
                .setPositiveButton(getString(R.string.ok))
                .setCancelable(true)
                .setTags(ids.map { it.orEmpty() })
                .build()

            // onClick switches on this tag.
            showDialogIfAbsent(dialog, "arg_facility_reachability")
        }
    }
}
