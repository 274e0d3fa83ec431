/*
 * Shows a screen built from a ForYouAnswer: a header image, a creation date, an optional sponsor
 * logo and a gallery of recommended content. onCreate obtains the ForYouViewModel, and
 * onCreateView inflates the layout and keeps the views in nullable fields. onActivityCreated sets
 * the loading view to busy and starts observing the view model's forYou value. Each value reaching
 * onChanged either switches to the error state or fills the views and replaces the child gallery
 * with one built from the recommended content ids. The reload button asks the view model to
 * refresh and returns to the busy state.
 */
package app.foryou

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.extensions.canExecuteTransaction
import formatting.TextFormatter as FormatterFactory
import formatting.parseTimestamp
import app.menu.OoiNavigator
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import formatting.TextFormatter
import app.ui.binding.LayoutHolder
import app.viewmodel.ForYouViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.image.ImageOptions
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ForYouFragment :
    ToolbarFragment(),
    SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.HeaderListener,
    Observer<ForYouAnswer?> {

    companion object {

        @JvmStatic
        fun newInstance(): ForYouFragment {
            return ForYouFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", com.zendelix.navigation.R.string.forYou_title)
                }
            }
        }
    }

    /**
     * These view references stay null until onCreateView sets them and are only used with safe
     * calls, so updates without a view do nothing.
     */
    private var contentContainer: ViewGroup? = null
    private var createdLabel: TextView? = null
    private var loadingStateView: LoadingStateView? = null
    private var primaryImage: ImageView? = null
    private var organisationLogo: ImageView? = null
    private var organisationText: TextView? = null
    private var sponsorLayout: LinearLayout? = null

    /**
     * Set in onCreate, which runs before onActivityCreated and before any reload click, the places
     * that use it.
     */
    private lateinit var viewModel: ForYouViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_for_you_module,
            inflater,
            container
        )

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        contentContainer = holder.findView(R.id.content_container)
        primaryImage = holder.findView(R.id.primary_image)
        createdLabel = holder.findView(R.id.created_label)
        loadingStateView = holder.findView<LoadingStateView>(R.id.loading_state)?.apply {
            setOnReloadClickListener { v: View? ->
                onReloadClicked(v)
            }
        }

        organisationLogo = holder.findView(R.id.organisation_logo)

        organisationText = holder.findView(R.id.organisation_text)
        sponsorLayout = holder.findView(R.id.sponsor_layout)

        // Tracked only on a fresh creation, not when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            Analytics.trackSettingsOpened()
        }

        val view = holder.view
        markInsetsHandled(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The busy state stays until onChanged receives a value and sets idle or error.
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY

        // This fragment is itself the observer, so every emitted value goes to onChanged while
        // observerLifecycleOwner() allows it.
        viewModel.forYou.observe(observerLifecycleOwner(), this)
    }

    /**
     * Refresh is requested first, then the busy state is shown; onChanged sets the final state
     * when a value arrives.
     */
    fun onReloadClicked(view: View?) {
        viewModel.refresh()
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY
    }

    fun onSponsorClicked(sponsorOrganization: Organization, view: View?) {
        OoiNavigator.openSnippetDetail(this, sponsorOrganization, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ForYouViewModel::class.java)
    }

    override fun onChanged(forYouAsnwer: ForYouAnswer?) {
        // A null answer counts as a load failure: the error icon is shown and the content hidden.
        if (forYouAsnwer == null) {
            loadingStateView?.state = LoadingStateView.LoadingState.ERRONEOUS_ICON
            contentContainer?.visibility = View.GONE
            return
        }

        // Sponsor
        forYouAsnwer.sponsoredBy?.let { sponsoredBy ->
            organisationLogo?.let { logo ->
                organisationText?.visibility = View.VISIBLE
                // The sponsor block is shown only when the answer has a sponsor and the logo view
                // exists. The logo itself becomes visible only when the sponsor has a primary
                // image id.
                sponsorLayout?.visibility = View.VISIBLE

                // Logo
                sponsoredBy.primaryImage?.id?.let { imageId ->
                    logo.visibility = View.VISIBLE
                    OAGlide.with(this)
                        .load(
                            oax.image().getImageUrl(
                                imageId,
                                ImageOptions.builder().max().alpha(true).build()
                            )
                        )
                        .into(logo)
                }
                // The click handler is attached whenever a sponsor is present, even if no logo
                // image was loaded.
                organisationLogo?.setOnClickListener { v: View? ->
                    onSponsorClicked(
                        sponsoredBy,
                        v
                    )
                }
            }
        }

        // Content becomes visible and loading idle for any non-null answer, whether or not the
        // optional parts below are present.
        contentContainer?.visibility = View.VISIBLE
        loadingStateView?.state = LoadingStateView.LoadingState.IDLE

        // Recommended content list.
        forYouAsnwer.recommendedContents?.let { recommendedContents ->
            val contentPlacement = forYouAsnwer.contentPlacements.firstOrNull()
            // The first content placement is inserted at index 1, the second position, only when
            // there are more than two recommendations. For example [A, B, C] plus placement P
            // gives ids [A, P, B, C], while with [A, B] P is left out.
            if (recommendedContents.size > 2 && contentPlacement != null) {
                // toMutableList makes a new list, so the answer's own list is not modified by the
                // insert.
                recommendedContents.toMutableList().apply {
                    add(
                        1,
                        contentPlacement
                    )
                }.map { it.id }
                    .let { contentIds ->
                        loadRecommendedContents(contentIds)
                    }
            } else {
                recommendedContents.map { it.id }.let {
                    loadRecommendedContents(
                        it
                    )
                }
            }
        }

        // Header image
        forYouAsnwer.image?.let {
            // The header image is requested at maximum size; the view is made visible only when
            // the answer has an image.
            primaryImage?.apply {
                OAGlide.with(this@ForYouFragment).load(
                    oax.image().getImageUrl(
                        it.id,
                        ImageOptions.builder().max().build()
                    )
                ).into(this)
            }
            primaryImage?.visibility = View.VISIBLE
        }

        // Created date
        forYouAsnwer.meta?.timestamp?.createdAt?.let { createdAt ->
            val formattedDate = FormatterFactory
                .create(requireContext())
                .dateFormatter()
                .parseTimestamp(createdAt)
                .format(20)
            // The formatted date is put into the foryou_list_date template before it is shown.
            createdLabel?.text = TextFormatter
                .from(
                    requireContext(),
                    com.zendelix.navigation.R.string.foryou_list_date
                )
                .put(formattedDate).format()
            createdLabel?.visibility = View.VISIBLE
        }
    }

    /**
     * Each call replaces whatever gallery is in for_you_content_container, under the tag
     * "for_you_fragment". The gallery hides itself when empty. If canExecuteTransaction() is
     * false, the transaction is never committed and the previous gallery stays.
     */
    fun loadRecommendedContents(contentIds: List<String>) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(
            R.id.for_you_content_container,
            SnippetGalleryFragment.createBuilder()
                .setAutoHideIfEmpty(true)
                .setShowHeaderWithoutPadding(true)
                .setOptions(
                    buildContentsModule(contentIds)
                )
                .build(),
            "for_you_fragment"
        )
        if (canExecuteTransaction())
            transaction.commit()
    }

    /**
     * A vertical list over exactly the given ids, without swipe-to-refresh, nested scrolling or
     * ads; items respond to taps but not to long presses.
     */
    private fun buildContentsModule(contentIds: List<String>): SnippetListFragment.Builder {
        return SnippetListFragment.newBuilder()
            .setDataSourceIds(contentIds)
            .setSwipeToRefresh(false)
            .setNestedScrolling(false)
            .setItemsClickableAndLongClickable(true, false)
            .setEnableAds(false)
            .setOrientation(LinearLayout.VERTICAL)
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        OoiNavigator.openGalleryList(this, fragment)
    }

    /**
     * Large-button clicks do nothing on this screen.
     */
    override fun onLargeButtonClick(fragment: SnippetGalleryFragment) {
    }

    /**
     * Navigation starts from the tapped list fragment rather than from this fragment.
     */
    override fun onItemClick(fragment: SnippetListFragment, ooiSnippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, ooiSnippet)
    }
}
