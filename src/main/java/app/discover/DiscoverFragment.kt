/*
 * Renders a project page that arrives through ProjectPageViewModel. It rebuilds the child
 * fragments only when the page's hashCode differs from lastLoadedPageHash, and that value is saved
 * across recreation. A rebuild removes every child fragment and then adds one header fragment,
 * picked by priority: featured items, then ad campaigns, then a single primary image, then an
 * image gallery. After the header, it adds widget fragments for each basic section into
 * mainContainer. Views such as the refresh indicator, the loading state, the content container and
 * the ActionProvider children are updated in runOnCommit, so they change only once the transaction
 * has run. Click and action callbacks go to the navigators or act on the current page.
 */
package app.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import app.gallery.ImageSliderFragment
import app.menu.OoiNavigator
import app.quadelia.PageWidgetFragments
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.OaxFragment
import app.ui.binding.LayoutHolder
import app.ui.pageactions.ActionListener
import app.ui.pageactions.ActionProvider
import app.ui.pageactions.PageAction
import app.viewmodel.ProjectPageViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import formatting.TextFormatter
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.getElevationPadding

/**
 * Shows the project's discover page with its header and content widgets.
 */
class DiscoverFragment :
        OaxFragment(),
        SnippetListFragment.ItemClickListener,
        SnippetGalleryFragment.HeaderListener,
        ImageSliderFragment.OnImageClickListener,
        ActionListener {

    /**
     * Created in onCreate. Observed from onActivityCreated and refreshed by the swipe and reload
     * handlers.
     */
    private lateinit var viewModel: ProjectPageViewModel

    private lateinit var formatter: TextFormatter

    private var discoverPage: ProjectPage? = null

    /**
     * Holds the hashCode of the last page shown, or 0 when none has been shown or the last page
     * was null.
     */
    private var lastLoadedPageHash = 0

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var loadingStateView: LoadingStateView? = null
    private var contentContainer: ViewGroup? = null
    private var adMobView: AdMobView? = null

    private var mainContainer: LinearLayout? = null

    // Dynamic content

    private var contentViews: MutableList<ActionProvider>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ProjectPageViewModel::class.java)

        formatter = TextFormatter.build(requireContext())

        if (arguments == null) {
            arguments = Bundle()
        }

        // The child fragment manager restores the children after recreation, so the hash is
        // restored as well; an unchanged page then skips removing and re-adding them.
        lastLoadedPageHash = savedInstanceState?.getInt(STATE_LAST_LOADED_PAGE_HASH, 0) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_page, inflater, container)

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout) as SwipeRefreshLayout?
        swipeRefreshLayout?.apply {
            // Sets the pull distance needed to start a refresh to 180 dp, converted to pixels.
            setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180F))
            setOnRefreshListener {
                // A swipe calls refreshAll, while the reload button below calls refresh.
                viewModel.refreshAll()
            }
        }

        loadingStateView = layoutHolder.findView(R.id.loading_state) as LoadingStateView?
        loadingStateView?.setOnReloadClickListener {
            viewModel.refresh()
            loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        }
        // The view starts out busy until the first page (or null) arrives through the observer.
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        contentContainer = layoutHolder.findView(R.id.discover_content_container) as ViewGroup?

        contentViews = mutableListOf()
        // Only the horizontal padding is replaced by the elevation padding; the top and bottom
        // padding are kept.
        mainContainer = (layoutHolder.findView(R.id.discover_content_main_container) as LinearLayout?)?.apply {
                    val padding = requireActivity().getElevationPadding()
                    setPadding(padding, paddingTop, padding, paddingBottom)
                }

        // Only direct children of mainContainer that implement ActionProvider are collected. They
        // are filled in each time a changed page is committed.
        mainContainer?.children
                ?.mapNotNull { it as? ActionProvider }
                ?.forEach { contentViews?.add(it) }

        adMobView = layoutHolder.findView(R.id.ad_view_top) as AdMobView?

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The pair holds the page first and the ad campaign ids second. A null pair passes null
        // for both, which leads to the error state.
        viewModel.combinedPageWithSections.observe(lifecycleOwner) {
            showDiscoverPage(it?.first, it?.second)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LAST_LOADED_PAGE_HASH, lastLoadedPageHash)

        super.onSaveInstanceState(outState)
    }

    private fun showDiscoverPage(discoverPage: ProjectPage?, adsCampaignIds: List<String>?) {
        // An early return also leaves lastLoadedPageHash unchanged, so the next emission is still
        // compared against the page actually shown.
        if (!canExecuteTransaction(this@DiscoverFragment)) return

        // A null page always counts as changed. A page whose hashCode equals the stored one does
        // not, so no fragments are touched and only the view state is reset.
        val needToUpdate = discoverPage == null || discoverPage.hashCode() != lastLoadedPageHash

        lastLoadedPageHash = discoverPage?.hashCode() ?: 0

        this.discoverPage = discoverPage

        var transaction = childFragmentManager.beginTransaction()
        if (needToUpdate) {
            // Every child is removed, including the header and the section widgets. toList takes a
            // snapshot of the list before the removals are queued.
            childFragmentManager.fragments.toList()
                    .forEach { transaction.remove(it) }
        }

        if (discoverPage != null && needToUpdate) {
            // Example: with no featured items, campaigns ["a"] and three images, the campaign
            // gallery becomes the header and the images are ignored. If none of the four cases
            // matches, no header is added.
            if (discoverPage.featured.isNotEmpty()) {
                transaction.add(R.id.discover_content_header_container,
                        SnippetGalleryFragment.createBuilder()
                                .setOptions(SnippetListFragment.newBuilder()
                                        .setMode(7)
                                        .setDataSourceIds(CollectionUtils.asIdList(discoverPage.featured))
                                        .setItemSnapping(true)
                                        .setCarouselItemSnapping(true)
                                        .setItemPadding(0, 0, 0, DensityUtils.dpToPx(requireContext(), 16F))
                                        .setBackgroundColor(R.color.oa_gray_background)
                                        .setOrientation(0)
                                )
                                .build(),
                        TAG_FEATURED)
            } else if (!adsCampaignIds.isNullOrEmpty()) {
                // Campaigns are shown only when there are no featured items

                transaction.add(R.id.discover_content_header_container,
                        SnippetGalleryFragment.createBuilder()
                                .setOptions(SnippetListFragment.newBuilder()
                                        .setMode(7)
                                        .setDataSourceIds(adsCampaignIds)
                                        .setItemSnapping(true)
                                        .setCarouselItemSnapping(true)
                                        .setItemPadding(0, 0, 0, DensityUtils.dpToPx(requireContext(), 16F))
                                        .setBackgroundColor(R.color.oa_gray_background)
                                        .setOrientation(0)
                                )
                                .build(),
                        TAG_ADS_CAMPAIGNS)
            } else if (discoverPage.primaryImage != null && discoverPage.images.size == 1) {
                // Only the primary image's id is passed on, wrapped in a one-element list.
                transaction.add(R.id.discover_content_header_container,
                        ImageSliderFragment.newInstance(true, null, null,
                                CollectionUtils.wrap(Image.builder()
                                        .id(discoverPage.primaryImage.id)
                                        .build())),
                        TAG_PRIMARY_IMAGE)
            } else if (discoverPage.images.size > 1) {

                transaction.add(R.id.discover_content_header_container,
                        SnippetGalleryFragment.createBuilder()
                                .setOptions(SnippetListFragment.newBuilder()
                                        .setMode(7)
                                        .setImages(discoverPage.images)
                                        .setItemSnapping(true)
                                        .setItemPadding(0, 0, 0, DensityUtils.dpToPx(requireContext(), 16F))
                                        .setBackgroundColor(R.color.oa_gray_background)
                                        .setOrientation(0)
                                )
                                .build(),
                        TAG_IMAGES)
            }

            // Each section gets the tag prefix "<pageHash>_<index>_", so widget tags stay distinct
            // across sections and pages. The returned transaction replaces the local one and is
            // the one committed. If mainContainer is null, no widgets are added.
            discoverPage.basic.forEachIndexed { index, pageContent ->
                this.mainContainer?.let { layout ->
                    transaction = PageWidgetFragments.createFragmentsInLayout(
                            requireContext(),
                            pageContent.items,
                            discoverPage.type,
                            childFragmentManager,
                            transaction,
                            layout,
                            "${discoverPage.hashCode()}_${index}_")
                }
            }

            // This runs after the transaction has executed, so the content is revealed only once
            // the new fragments are in place.
            transaction.runOnCommit {
                swipeRefreshLayout?.isRefreshing = false
                loadingStateView?.state = LoadingStateView.LoadingState.IDLE
                contentContainer?.visibility = View.VISIBLE

                // Only on a rebuild does each collected ActionProvider receive the new page and
                // this fragment as its action listener.
                contentViews?.forEach {
                    it.show(oax, formatter, discoverPage)
                    it.setActionListener(this)
                }
                AdMobBanners.showAdAfterConsent(this, adMobView)
            }
        } else {
            // This path covers a null page, which shows the error icon and hides the content, and
            // an unchanged page, which just ends refreshing and shows the content.
            transaction.runOnCommit {
                if (discoverPage == null) {
                    swipeRefreshLayout?.isRefreshing = false
                    contentContainer?.visibility = View.GONE
                    loadingStateView?.state = LoadingStateView.LoadingState.ERRONEOUS_ICON
                } else {
                    swipeRefreshLayout?.isRefreshing = false
                    loadingStateView?.state = LoadingStateView.LoadingState.IDLE
                    contentContainer?.visibility = View.VISIBLE
                }
            }
        }

        // The transaction is committed even when nothing was added or removed, so the runOnCommit
        // block always runs.
        transaction.commit()
    }

    // ----------
    // Callbacks
    // ----------

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        OoiNavigator.openSnippetGallery(this@DiscoverFragment, fragment)
    }

    override fun onLargeButtonClick(fragment: SnippetGalleryFragment) {
        // no-op
    }

    /**
     * The viewer receives the slider's full image list together with the clicked image.
     */
    override fun onImageClick(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.openImageViewer(this@DiscoverFragment, fragment, images, image)
    }

    override fun onActionSelected(action: PageAction) {
        // Actions are ignored until a non-null page has been shown.
        discoverPage?.let { action.perform(this@DiscoverFragment, it) }
    }

    companion object {

        private const val TAG_FEATURED = "featured"
        private const val TAG_ADS_CAMPAIGNS = "adsCampaign"
        private const val TAG_IMAGES = "images"
        private const val TAG_PRIMARY_IMAGE = "primaryImage"

        /**
         * Key under which lastLoadedPageHash is saved and restored.
         */
        private const val STATE_LAST_LOADED_PAGE_HASH = "state_last_loaded_project_page_hash_code"
    }

}
