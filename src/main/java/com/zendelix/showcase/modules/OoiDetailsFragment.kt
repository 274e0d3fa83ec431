package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.avalanche.BookmarkBottomSheet
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import app.dialog.AlertDialogFragment
import app.detail.OoiDetailFragment
import app.extensions.canExecuteTransaction
import app.extensions.toRelatedOoi
import app.menu.MainMenuType
import app.menu.OoiNavigator
import app.snippets.SnippetListFragment
import app.snippet.LayoutHelper
import app.settings.GpxDialogFragment
import app.snippet.OoiMenuHelper
import app.ui.binding.LayoutHolder
import app.viewmodel.OoiDetailsPageViewModel
import challenges.ChallengeParticipantsFragment
import com.google.android.material.snackbar.Snackbar
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import java.io.File
import ui.avalanche.DetailModule

/**
 * The detail page of one item (tour, POI, organization, ...). It loads the item through
 * [OoiDetailsPageViewModel] by id, type and optional share token, binds every [DetailModule] in its content
 * container to it and carries out the [OoiAction]s the modules, the toolbar menu and the opened
 * sub pages ([OoiDetailFragment] modules, shown with [showSubmodule]) report.
 *
 * The sub pages scope their [OoiDetailsPageViewModel] to this fragment and read the same "ooi_id",
 * "ooi_type" and "ooi_share_token" arguments, so they share the loaded item.
 */
class OoiDetailsFragment : ToolbarFragment(),
    Observer<OoiDetailed?>,
    ResultCallback,
    OoiDetailFragment.ActionListener,
    BookmarkBottomSheet.BookmarkListener,
    GpxDialogFragment.ExportCallback,
    AlertDialogFragment.ButtonClickListener,
    SnippetListFragment.ItemClickListener {

    /**
     * DEFAULT loads the item by id. PREVIEW shows an item given in the arguments (e.g. one being
     * edited) as it is, without loading, tracking or actions.
     */
    enum class DetailsMode {
        DEFAULT,
        PREVIEW
    }

    private lateinit var viewModel: OoiDetailsPageViewModel
    private lateinit var formatter: TextFormatter

    private var loadingState: LoadingStateView? = null
    private var detailModules: List<DetailModule> = emptyList()
    private var snackbar: Snackbar? = null

    /**
     * The last non-null item received, null until the first load arrives.
     */
    private var detailed: OoiDetailed? = null

    /**
     * A review or question written from this page is stored locally, and the comments repository announces an update once its
     * sync has brought it to the server: the ratings and questions previews then load theirs again.
     */
    private val commentsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (childFragmentManager.findFragmentById(R.id.ooi_details_ratings_container) as? app.avalanche.RatingsPreviewFragment)?.reloadComments()
            (childFragmentManager.findFragmentById(R.id.ooi_details_questions_container) as? app.avalanche.QuestionsFragment)?.reloadComments()
        }
    }

    private val detailsMode: DetailsMode
        get() = arguments?.getSerializable(ARG_DETAILS_MODE) as DetailsMode? ?: DetailsMode.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[OoiDetailsPageViewModel::class.java]
        formatter = TextFormatter.create(requireContext())
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(commentsReceiver, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"))

        // The item goes into the recently viewed basket only on first creation, so recreating
        // the fragment does not add it again. A preview is not a visit.
        val ooiId = arguments?.getString(ARG_OOI_ID)
        if (ooiId != null && savedInstanceState == null && detailsMode == DetailsMode.DEFAULT) {
            RepositoryManager.instance(context).baskets.updateItems(
                BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                BasketsRepository.Utils.BasketOp.ADD, ooiId
            ).async(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_ooi_details, inflater, container)

        setupToolbar(layout.findView<Toolbar>(R.id.toolbar))

        loadingState = layout.findView(R.id.loading_state)

        // Only direct children of the content container that implement DetailModule are bound.
        val contentContainer = layout.findView<ViewGroup>(R.id.content_container)
        detailModules = (0 until contentContainer.childCount)
            .mapNotNull { contentContainer.getChildAt(it) as? DetailModule }
        detailModules.forEach { it.setResultCallback(this) }

        val view = layout.view
        markInsetsHandled(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (detailsMode == DetailsMode.PREVIEW) {
            onChanged(readDetailed(arguments?.getString(ARG_OOI_DETAILED)))
            return
        }

        // The flight video page opened from here (OoiAction.FLIGHT_VIDEO_CREATION) sends the outcome of its request.
        parentFragmentManager.setFragmentResultListener("show_dialog_3d_flight_generated", this) { requestKey, result ->
            val title = result.getInt("dialog_title")
            showDialogIfAbsent(AlertDialogFragment.builder()
                .setTitle(if (title != 0) getString(title) else null)
                .setMessage(getString(result.getInt("dialog_message")))
                .setPositiveButton(getString(R.string.ok))
                .build(), requestKey)
        }

        val arguments = arguments ?: return
        val ooiId = arguments.getString(ARG_OOI_ID) ?: return
        val ooiType = arguments.getSerializable(ARG_OOI_TYPE) as OoiType?
        val shareToken = arguments.getString(ARG_OOI_SHARE_TOKEN)

        loadingState?.state = LoadingState.BUSY
        // A null result shows the error icon; its reload button asks for the item again.
        loadingState?.setOnReloadClickListener {
            loadingState?.state = LoadingState.BUSY
            viewModel.refreshAll()
        }
        viewModel.tourFor(ooiId, ooiType, shareToken).observe(lifecycleOwner, this)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(commentsReceiver)
        super.onDestroy()
    }

    override fun onDestroyView() {
        snackbar?.dismiss()
        snackbar = null
        detailModules = emptyList()
        super.onDestroyView()
    }

    // region Observer<OoiDetailed>

    override fun onChanged(value: OoiDetailed?) {
        if (value == null) {
            // A null emission keeps the item shown so far; only a first load without result is
            // an error.
            if (detailed == null) {
                loadingState?.state = LoadingState.ERRONEOUS_ICON
            }
            return
        }

        val firstLoad = detailed == null
        detailed = value
        loadingState?.state = LoadingState.IDLE

        setTitle(value.title)
        updateToolbarMenu(value)

        val glide = OAGlide.with(this)
        detailModules.forEach { it.bind(oax, glide, formatter, value) }

        if (firstLoad) {
            onFirstLoad()
        }
    }

    // endregion Observer<OoiDetailed>

    /**
     * Runs the action the page was opened with, once, and opens the map when the menu entry asked
     * to start there.
     */
    private fun onFirstLoad() {
        val arguments = arguments ?: return

        detailed?.let { childFragmentManager.beginTransaction().replace(R.id.ooi_details_weather_container, app.avalanche.WeatherFragment.create(it.id, it.type)).commit() }
        // A list's page lists its entries.
        detailed?.takeIf { it.type == OoiType.BASKET }?.let { childFragmentManager.beginTransaction().replace(R.id.ooi_details_list_entries_container, SnippetListFragment.newBuilder().setSearchQuery(it.id).setNestedScrolling(false).setSwipeToRefresh(false).build()).commit() }
        detailed?.takeIf { it.type == OoiType.CHALLENGE }?.let { childFragmentManager.beginTransaction().replace(R.id.ooi_details_leaderboard_container, ChallengeParticipantsFragment().newBuilder().withOoiId(it.id).withShowPreview(true).build().also { preview -> preview.leaderboardListener = this }).commit() }
        // The platform names the challenges related to a track.
        detailed?.takeIf { it.type == OoiType.TRACK && resources.getBoolean(R.bool.challenges__enabled) }?.let { childFragmentManager.beginTransaction().replace(R.id.ooi_details_challenge_badges_container, challenges.ChallengeBadgesFragment.newInstance(it)).commit() }
        // Community content (reviews, questions, images) is listed only for published content with user access.
        detailed?.takeIf { OoiAction.OPEN_REVIEWS.isAvailable(requireContext(), it) }?.let {
            childFragmentManager.beginTransaction().replace(R.id.ooi_details_community_images_container, app.avalanche.CommunityImagesPreviewFragment.newInstance(it.toRelatedOoi(), true, false)).commit()
            val community = it.communityInfo
            childFragmentManager.beginTransaction().replace(R.id.ooi_details_ratings_container, app.avalanche.RatingsPreviewFragment.newInstance(
                it.toRelatedOoi(), community?.rating ?: 0.0, community?.ratingCount ?: 0, com.zendelix.sdk.objects.ooi.RatingDetails.builder().build(), true, false)).commit()
        }
        detailed?.takeIf { OoiAction.OPEN_QUESTIONS.isAvailable(requireContext(), it) }?.let {
            childFragmentManager.beginTransaction().replace(R.id.ooi_details_questions_container, app.avalanche.QuestionsFragment.newInstance(it.toRelatedOoi(), true, false)).commit()
        }

        (arguments.getSerializable(ARG_OOI_ACTION) as OoiAction?)?.let { action ->
            // Removed before it runs, so a recreated fragment does not repeat it.
            arguments.remove(ARG_OOI_ACTION)
            onResult(action)
        }

        if (arguments.getString(ARG_START_TAB) == START_TAB_MAP) {
            arguments.remove(ARG_START_TAB)
            openMapTab()
        }
    }

    /** An entry of a list opens its page. */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    /**
     * The toolbar shows the menu of this item's kind, with the items that are available for it.
     */
    private fun updateToolbarMenu(detailed: OoiDetailed) {
        val toolbar = toolbar ?: return
        toolbar.menu.clear()
        if (detailsMode == DetailsMode.PREVIEW) {
            return
        }

        val menuResId = OoiMenuHelper.getMenuResId(requireContext(), detailed)
        if (menuResId == 0) {
            return
        }
        toolbar.inflateMenu(menuResId)
        val menu = toolbar.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val action = OoiAction.fromMenuItemId(item.itemId)
            if (action != null && action.isAvailable(requireContext(), detailed)) {
                OoiMenuHelper.updateMenuItem(requireContext(), item, detailed)
            } else {
                item.isVisible = false
            }
        }
        toolbar.inflateMenu(R.menu.share)
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.share) detailed?.let { OoiNavigator.openOoiDetail(this, it, it.images ?: emptyList()); return true }
        val action = OoiAction.fromMenuItemId(menuItem.itemId) ?: return super.onMenuItemSelected(menuItem)
        onResult(action)
        return true
    }

    // region Actions

    /**
     * Carries out an action reported by a detail module. Nothing happens before the item is
     * loaded, and a preview takes no actions.
     */
    override fun onResult(ooiAction: OoiAction) {
        val detailed = detailed ?: return
        if (detailsMode == DetailsMode.PREVIEW) {
            return
        }
        ooiAction.performAction(this, detailed, null)
    }

    /**
     * Actions of the sub pages ([OoiDetailFragment] modules) are carried out here.
     */
    override fun onAction(action: OoiAction) {
        onResult(action)
    }

    /**
     * Shows a sub page of this item (description, opening hours, getting there, ...) above the
     * detail page. Back returns to the detail page.
     */
    fun showSubmodule(fragment: Fragment) {
        if (!canExecuteTransaction(this)) {
            return
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.ooi_details_submodule_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Shows the item in the map tab. Without a map tab the activity opens it from the intent.
     */
    fun openMapTab() {
        val detailed = detailed ?: return
        val intent = IntentFactory.createSnippetIntent(requireContext(), detailed)
        if (!delegate.selectMainMenuType(MainMenuType.MAP, intent)) {
            startActivity(intent)
        }
    }

    /**
     * Loads the item again, bypassing cached data.
     */
    fun refreshOoi() {
        viewModel.refreshAll()
    }

    /**
     * Tells the user that the item was added to or removed from the My map list.
     */
    fun showMyMapSnackbar(added: Boolean) {
        showSnackbar(getString(if (added) R.string.hint_added_to_my_map else R.string.hint_removed_from_my_map))
    }

    // endregion Actions

    // region BookmarkBottomSheet.BookmarkListener

    /**
     * Tells the user which list the item was added to; the snackbar action opens that list.
     */
    override fun onBasketBookmarked(bookmarkBottomSheet: BookmarkBottomSheet?, basketSnippet: BasketSnippet, ooiIds: Set<String>) {
        val message = TextFormatter.format(requireContext(), R.string.hint_added_to).arg(basketSnippet.title).build()
        showSnackbar(message)?.setAction(R.string.list_view) {
            OoiNavigator.showSnippetDetail(this, basketSnippet, null)
        }
    }

    // endregion BookmarkBottomSheet.BookmarkListener

    // region GpxDialogFragment.ExportCallback

    /**
     * Offers the exported GPX file to other apps.
     */
    override fun onExportReady(dialogFragment: GpxDialogFragment, file: File) {
        IntentFactory.createShareFileIntent(requireContext(), file, "application/gpx+xml", getString(R.string.share))?.let { startActivity(it) }
    }

    // endregion GpxDialogFragment.ExportCallback

    // region AlertDialogFragment.ButtonClickListener

    /**
     * The offline dialogs of [OoiAction.REQUEST_DOWNLOAD] tell by their tags what they asked: a download, with the
     * images while its checkbox is checked, or the removal of the saved item.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag != OoiAction.REQUEST_DOWNLOAD.name || which != DialogInterface.BUTTON_POSITIVE) return
        when (fragment.getTags()?.firstOrNull()) {
            "start_download" -> onResult(if (fragment.isCheckboxChecked()) OoiAction.DOWNLOAD else OoiAction.DOWNLOAD_WITHOUT_IMAGES)
            "remove_download" -> onResult(OoiAction.REMOVE_DOWNLOAD)
        }
    }

    // endregion AlertDialogFragment.ButtonClickListener

    private fun showSnackbar(message: String): Snackbar? {
        // Only one snackbar is shown at a time.
        snackbar?.dismiss()
        snackbar = null

        val view = view ?: return null
        return Snackbar.make(view, message, Snackbar.LENGTH_LONG).also {
            LayoutHelper.setSnackbarColors(it, R.color.oa_white, R.color.oa_white)
            snackbar = it
            it.show()
        }
    }

    companion object {
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_OOI_TYPE = "ooi_type"
        private const val ARG_OOI_SHARE_TOKEN = "ooi_share_token"
        private const val ARG_OOI_PRIMARY_IMAGE_ID = "ooi_primary_image_id"
        private const val ARG_OOI_ACTION = "ooi_action"
        private const val ARG_OOI_DETAILED = "ooi_detailed"
        private const val ARG_DETAILS_MODE = "details_mode"
        private const val ARG_MODULE_TITLE = "module_title"
        private const val ARG_START_TAB = "start_tab"
        private const val START_TAB_MAP = "map"

        /**
         * The detail page of the item with the given id. A null type lets the server tell it.
         */
        @JvmStatic
        fun newInstanceForType(id: String, type: OoiType?): OoiDetailsFragment {
            return newInstanceWithAction(id, null, type, null, null, null)
        }

        /**
         * The detail page of the item with the given id, which runs [action] once the item is
         * loaded. The share token opens items that are not public; title and primary image id
         * are shown until the item arrives.
         */
        @JvmStatic
        fun newInstanceWithAction(
            id: String,
            title: String?,
            type: OoiType?,
            primaryImageId: String?,
            shareToken: String?,
            action: OoiAction?
        ): OoiDetailsFragment {
            val bundle = Bundle()
            bundle.putString(ARG_OOI_ID, id)
            bundle.putSerializable(ARG_OOI_TYPE, type)
            bundle.putString(ARG_MODULE_TITLE, title)
            bundle.putString(ARG_OOI_PRIMARY_IMAGE_ID, primaryImageId)
            bundle.putString(ARG_OOI_SHARE_TOKEN, shareToken)
            bundle.putSerializable(ARG_OOI_ACTION, action)
            bundle.putSerializable(ARG_DETAILS_MODE, DetailsMode.DEFAULT)
            val fragment = OoiDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The detail page of the item a snippet stands for.
         */
        @JvmStatic
        fun newInstance(snippet: OoiSnippet): OoiDetailsFragment {
            return newInstanceWithAction(snippet.id, snippet.title, snippet.type, snippet.primaryImage?.id, null, null)
        }

        /**
         * Shows the given item. In [DetailsMode.PREVIEW] it is shown as given, without loading.
         */
        @JvmStatic
        fun newInstance(detailed: OoiDetailed, mode: DetailsMode): OoiDetailsFragment {
            val fragment = newInstance(detailed)
            fragment.requireArguments().putSerializable(ARG_DETAILS_MODE, mode)
            BundleUtils.put(fragment.requireArguments(), ARG_OOI_DETAILED, detailed)
            return fragment
        }

        /**
         * The detail page of the source (the providing organization) of an item.
         */
        @JvmStatic
        fun newInstanceForSource(source: Source): OoiDetailsFragment {
            return newInstanceWithAction(source.id, source.name, null, null, null, null)
        }

        /**
         * The detail page of a region.
         */
        @JvmStatic
        fun newInstanceForRegion(region: RelatedRegion): OoiDetailsFragment {
            return newInstanceWithAction(region.id, region.title, OoiType.REGION, null, null, null)
        }

        /**
         * Reads the item [BundleUtils.put] stored as JSON; null when there is none.
         */
        private fun readDetailed(json: String?): OoiDetailed? {
            json ?: return null
            return ObjectMappers.getSharedMapper().readValue(json, OoiDetailed::class.java)
        }
    }
}
