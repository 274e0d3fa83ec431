/*
 * Shows the community images of a related item in a pager, with a loading indicator and an upload
 * button. `newInstance` packs the arguments, `onCreate` reads them, and `onCreateView` then wires
 * the views, so the create-button flag is known before the layout is built. `onActivityCreated`
 * sets the busy state and starts observing the view model's image list. Each emitted list goes
 * through `onImagesLoaded`: null becomes an error state, empty hides the pager, and anything else
 * is bound and made clickable. The reload button and `reloadImages` both ask the same view model
 * to load again.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.ContributionFragment
import app.gallery.ImageViewerFragment
import app.snippets.SnippetListFragment
import app.ui.MembershipGates
import app.viewmodel.ImagesViewModel
import app.menu.OoiNavigator
import app.weather.ToolbarWrapper
import app.ui.binding.LayoutHolder
import androidx.annotation.Keep
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * A preview fragment for the community images (aka [Image]) of a [RelatedOoi].
 */
class CommunityImagesPreviewFragment : BaseFragment() {

    /**
     * Assigned in `onCreate`, which throws if the argument is missing, so every later method can
     * use it without a check.
     */
    private lateinit var relatedOoi: RelatedOoi
    private lateinit var viewModel: ImagesViewModel
    private var loadingStateView: LoadingStateView? = null
    private var viewPager: ViewPagerPrimaryImageView? = null
    private var createButton: Button? = null
    /**
     * Defaults to true, but `onCreate` overwrites it from the arguments before `onCreateView`
     * reads it.
     */
    private var showCreateButton: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_community_images_preview, inflater, container)

        loadingStateView = layoutHolder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener { value: View -> onReloadClick(value) }

        viewPager = layoutHolder.findView(R.id.view_pager_primary_image_view)

        createButton = layoutHolder.findView(R.id.button_create_image)
        // Show/hide the create button based on showCreateButton
        if (!showCreateButton) {
            // The button is only ever hidden here; when the flag is true it keeps whatever
            // visibility the layout gives it.
            createButton?.visibility = View.GONE
        }
        // Wire up the image upload click handler
        createButton?.setOnClickListener { value: View -> onCreateButtonClick(value) }

        return layoutHolder.view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast if there are no arguments at all or the related item cannot be read from
        // them.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        // `Bundle.getBoolean(key)` returns false for a missing key, so the `?: true` fallback
        // applies only when the arguments themselves are null.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true

        // Scoping the view model to this fragment lets the loaded list outlive a configuration
        // change.
        viewModel = ViewModelProvider(this).get(ImagesViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until the first list arrives in `onImagesLoaded`.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        val forceRefreshOnInitialLoad = arguments?.getBoolean("force_refresh_on_initial_load", false) ?: false

        // Each emission of the observed data is routed through `onImagesLoaded`, so later loads
        // update the pager as well.
        viewModel.loadImages(relatedOoi.id, forceRefreshOnInitialLoad)
            .observe(lifecycleOwner) { list -> onImagesLoaded(list) }
    }

    /** Reloads the images. */
    fun reloadImages() {
        // Skips the refresh once the fragment is detached or its state is saved, so no work is
        // triggered for a fragment that cannot show it.
        if (!isDetached && !isStateSaved) {
            viewModel.refreshImages()
        }
    }

    private fun onImagesLoaded(list: List<Image>?) {
        // A null list is treated as a failed load and shows the error state, from which the user
        // can press reload. The pager keeps whatever it showed before.
        if (list == null) {
            loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
            return
        } else {
            loadingStateView?.setState(LoadingStateView.State.IDLE)
        }

        // An empty result is a successful load (IDLE) with nothing to show, so only the pager is
        // hidden.
        if (list.isEmpty()) {
            viewPager?.visibility = View.GONE
            return
        }

        viewPager?.visibility = View.VISIBLE
        // The pager starts on the first image's id, or on null if there is no id.
        viewPager?.bindImagesWithoutLogo(
            OAGlide.with(this),
            null,
            null,
            list.firstOrNull()?.id,
            list
        )

        // The listener captures this particular list, so each new emission replaces both the bound
        // images and the click target.
        viewPager?.itemClickListener = { clickedImage ->
            // Calculate corresponding fragment for the click on the image
            val fragment: ToolbarFragment = if (list.size > 1) {
                ToolbarWrapper.wrap(
                    com.zendelix.navigation.R.string.gallery,
                    SnippetListFragment.newBuilder()
                        .setMode(4)
                        .setImages(list)
                        .setEnableAds(false)
                        .build()
                )
            } else {
                ImageViewerFragment.newInstanceAt(list, list.indexOf(clickedImage))
            }

            delegate.openFragment(fragment, viewPager?.getSharedElements())
        }
    }

    /**
     * Handles the click on the image upload button by navigating to the [CommentEditFragment]
     * if the user is logged in or by showing the login if the user isn't logged in.
     */
    private fun onCreateButtonClick(view: View) {
        // The login state is checked on each click: signed-in users get the image contribution
        // editor for this item, and everyone else is sent to login.
        MembershipGates.observeUserPresence(this) { isLoggedIn ->
            if (isLoggedIn) {
                delegate.openFragment(
                    ContributionFragment.createEditor(
                        null,
                        ContributionFragment.ContributionType.IMAGES,
                        relatedOoi
                    ),
                    null
                )
            } else {
                OoiNavigator.showLogin(this)
            }
        }
    }

    private fun onReloadClick(view: View) {
        viewModel.ensureImagesLoaded()
    }

    companion object {
        @Keep
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi, showCreateButton: Boolean, forceRefreshOnInitialLoad: Boolean
        ): CommunityImagesPreviewFragment {
            // These keys must match the ones read in `onCreate` and `onActivityCreated`.
            val bundle = Bundle().also {
                BundleUtils.put(it, "relatedOoi", relatedOoi)
                it.putBoolean("show_create_button", showCreateButton)
                it.putBoolean("force_refresh_on_initial_load", forceRefreshOnInitialLoad)
            }

            return CommunityImagesPreviewFragment().also {
                it.arguments = bundle
            }
        }
    }
}
