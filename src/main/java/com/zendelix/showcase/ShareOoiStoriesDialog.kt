/*
 * Shows a dialog with a pager of share images for an OoI and lets the user share, save or forward
 * the page that is currently shown. Page 0 is the snippet's own rendered image and each later page
 * is one of the passed images. newInstance packs the arguments, and onCreate reads them back and
 * computes imageSize, which both the pager's image requests and the share and save calls use.
 * Button clicks pass the current page to ShareViewModel. The share state observed in
 * onActivityCreated then turns a produced file into a FileProvider URI and starts a story intent,
 * or shows a toast.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter

import androidx.annotation.Keep

import app.dialog.BaseDialogFragment
import app.dialog.BaseDialogFragment2
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isSplitScreen
import app.ui.binding.LayoutHolder
import app.viewmodel.ShareViewModel

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils

import com.zendelix.showcase.framework.views.HeightWrapViewPager
import com.zendelix.showcase.framework.views.LoadingStateView

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

import java.util.Locale

import kotlin.math.min

import units.UnitSystem

import display.DensityUtils
import display.ScreenMetrics

/**
 * Presents the images of an OoI in a view pager, where the selected image can be shared
 * on Instagram or Facebook, handed to other share options or saved to the photos
 */
class ShareOoiStoriesDialog : BaseDialogFragment() {

    /**
     * Names the target of a share or save request; the value comes back in the view model's share
     * state, where FACEBOOK also triggers a URI grant and SAVEPHOTOS selects the saved-to-photos
     * toast.
     */
    enum class ShareAppType(val rawValue: String) {
        INSTAGRAM("com.instagram.android"),
        FACEBOOK("com.facebook.katana"),
        SAVEPHOTOS("save");
    }

    /**
     * Builds one page per id, where position 0 is the snippet id and later positions are image
     * ids, matching the list built in onCreateView.
     */
    private inner class ImagePagerAdapter constructor(fragment: BaseDialogFragment2,
                                                      private val ids: List<String>) : PagerAdapter() {

        private val glideRequests: GlideRequests = OAGlide.with(fragment)

        /**
         * POSITION_NONE marks every page as stale on notifyDataSetChanged, so the pager destroys
         * and re-instantiates all pages, which starts fresh image requests; the reload button
         * depends on this.
         */
        override fun getItemPosition(item: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        /**
         * The key returned by instantiateItem is the page's root layout itself, so a view matches
         * only its own key.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view == item
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            val layout = inflater?.inflate(R.layout.list_item_social_sharing_image, container, false) as ViewGroup

            val stateView: LoadingStateView = layout.findViewById(R.id.loading_state)
            stateView.setState(LoadingStateView.LoadingState.BUSY)
            val imageView = layout.findViewById<ImageView>(R.id.page_image)
            // At position 0 the request gets a null imageId and so asks for the snippet's share
            // image; for ids = [snippet, a, b], position 2 requests image "b".
            val id = ids[position]
            // load image and update state, when error or success
            glideRequests.asDrawable()
                .load(
                    SocialShareImage.builder(snippet.id)
                        .imageId(if (position == 0) null else id)
                        .maintainAspect(imageSize, imageSize)
                        .distanceUnitTypeImperial(TextFormatter.get(requireContext()).unitSystem() == UnitSystem.IMPERIAL)
                        .build()
                )
                .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .apply {
                    // Using the last-modified timestamp as the signature puts it into Glide's
                    // cache key, so a snippet with a newer timestamp does not reuse a stale cached
                    // image; without a timestamp no signature is set.
                    snippet.meta?.timestamp?.lastModifiedAt?.let { signature(ObjectKey(it)) }
                }
                .error(R.drawable.ic_image_snippet_fg_48dp)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // A failed load shows the error icon with a reload action that returns to
                        // BUSY and calls notifyDataSetChanged, which rebuilds the pages and
                        // requests the images again.
                        stateView.setState(LoadingStateView.LoadingState.ERRONEOUS_ICON)
                        stateView.setOnReloadClickListener {
                            stateView.setState(LoadingStateView.LoadingState.BUSY)
                            notifyDataSetChanged()
                        }
                        // Returning false lets Glide continue and put the error drawable into the
                        // image view.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Returning false below lets Glide set the loaded drawable into imageView
                        // as usual.
                        stateView.setState(LoadingStateView.LoadingState.IDLE)
                        return false
                    }
                })
                .into(imageView)

            // The page must be attached to the container here, because PagerAdapter leaves adding
            // the view to instantiateItem.
            container.addView(layout)

            return layout
        }

        /**
         * someObject is the layout returned by instantiateItem for this position.
         */
        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun getCount(): Int {
            return ids.size
        }
    }

    companion object {
        @Keep
        fun newInstance(
            ooiSnippet: OoiSnippet,
            images: List<Image>,
        ): ShareOoiStoriesDialog {
            val arguments = Bundle()
            BundleUtils.put(arguments, "images", images)
            BundleUtils.put(arguments, "ooi_snippet", ooiSnippet)
            arguments.putBoolean("start_expanded", true)
            val fragment = ShareOoiStoriesDialog()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Created in onCreate, so it exists before onActivityCreated observes it and before any button
     * click uses it.
     */
    private lateinit var viewModel: ShareViewModel

    private var viewPager: HeightWrapViewPager? = null

    private var instagramButton: Button? = null
    private var facebookButton: Button? = null
    private var saveButton: Button? = null
    private var othersButton: Button? = null

    private var buttonsView: LinearLayout? = null

    private lateinit var snippet: OoiSnippet
    /**
     * Pixel edge length used for the pager images and for every share and save request, so the
     * shared file matches what the page shows.
     */
    private var imageSize = 0
    private var images: List<Image> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)

        // requireNotNull throws IllegalArgumentException with this message when the argument is
        // absent, so the dialog fails fast if it was not created through newInstance.
        requireNotNull(BundleUtils.getImages(arguments, "images")) {
            "Must not be started without images argument"
        }.let {
            images = it
        }
        requireNotNull(BundleUtils.getOoiSnippet(arguments, "ooi_snippet")) {
            "Must not be started without snippet argument"
        }.let {
            snippet = it
        }
        // Three quarters of the shorter screen side, computed with integer math; for a 1080 x 2340
        // px screen this is 1080 * 3 / 4 = 810 px.
        imageSize = min(
            ScreenMetrics.from(requireContext()).widthPx,
            ScreenMetrics.from(requireContext()).heightPx
        ) * 3 / 4
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ERROR shows a generic toast, while SUCCESS either shares the produced file or, for a
        // save without a file, confirms the save. Every other status is ignored.
        viewModel.getShareState().observe(safeViewLifecycleOwner) { state ->
            when (state.status) {
                ShareViewModel.ShareState.ShareStatus.ERROR -> Toast.makeText(
                    requireContext(),
                    getString(R.string.error_unknown),
                    Toast.LENGTH_SHORT
                ).show()
                ShareViewModel.ShareState.ShareStatus.SUCCESS -> {
                    // ensure that we have a file from the fileProvider to share
                    if (state.file != null && state.appType != null) {
                        // Locale.ENGLISH keeps the lowercased platform name, for example
                        // "instagram", the same on every device locale, including ones with
                        // special casing rules such as Turkish.
                        Analytics.trackEventWithPlatform(
                            snippet.id,
                            snippet.title,
                            snippet.type.mRawValue,
                            snippet.category?.id,
                            state.appType.name.lowercase(Locale.ENGLISH)

                        )
                        // getUriForFile throws IllegalArgumentException unless the authority
                        // belongs to a configured FileProvider and the file lies within its
                        // configured paths.
                        FileProvider
                            .getUriForFile(
                                requireContext(),
                                "de.alpstein.alpregio.HistorischesWeserbergland.files",
                                state.file
                            )
                            .let { uri ->
                                IntentFactory.createStoryIntent(
                                    requireContext(),
                                    state,
                                    uri
                                )?.let {
                                    // The Facebook app is given explicit read permission on the
                                    // content URI so that it can open the shared file.
                                    if (state.appType == ShareAppType.FACEBOOK) {
                                        activity?.grantUriPermission(
                                            "com.facebook.katana",
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        )
                                    }
                                    // The intent is started only when createStoryIntent returns
                                    // one; when it returns null, nothing happens.
                                    startActivity(it)
                                }
                            }
                    } else if (state.appType == ShareAppType.SAVEPHOTOS) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.skyline_screenshot_saved_to_photos),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                else -> { /* ignore */
                }
            }
        }
    }

    /**
     * The dialog closes on back press and on a touch outside its window.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = LayoutHolder.inflate(R.layout.fragment_share_ooi_stories_dialog, inflater, container).apply {

            val toolbar = findView<Toolbar>(R.id.toolbar)
            LayoutHelper.setupDialogToolbar(
                this@ShareOoiStoriesDialog,
                toolbar,
                getString(R.string.share)
            )

            val pageSidesOffset: Int
            val pageMargin: Int
            // In landscape outside split screen, the toolbar is hidden and the side padding is a
            // fixed 40 dp with half of that as the page margin. Otherwise the padding is a tenth
            // of the screen width and the margin an eighth of that; for example, 1080 px gives 108
            // px of padding and a 13 px margin after integer division.
            if (requireContext().isLandscape && !requireActivity().isSplitScreen) {
                toolbar?.isGone = true
                pageSidesOffset = DensityUtils.dpToPx(requireContext(), 40f)
                pageMargin = pageSidesOffset / 2
            } else {
                toolbar?.isGone = false
                pageSidesOffset = ScreenMetrics
                    .from(requireContext())
                    .widthPx / 10
                pageMargin = pageSidesOffset / 8
            }

            buttonsView = findView<LinearLayout>(R.id.buttons_view)

            // the snippet itself comes first, followed by its images
            val ids = mutableListOf(snippet.id).apply { addAll(images.map { it.id }) }

            // Side padding with clipToPadding off lets neighbouring pages show at the edges. An
            // offscreenPageLimit of 2 keeps up to two pages on each side alive, so their images
            // are not reloaded on short swipes.
            viewPager = findView<HeightWrapViewPager>(R.id.view_pager)?.apply {
                offscreenPageLimit = 2
                clipToPadding = false
                setPadding(
                    pageSidesOffset,
                    0,
                    pageSidesOffset,
                    0
                )
                setPageMargin(pageMargin)
                // Uses the same three-quarter formula as imageSize, so the pager height matches
                // the requested image size.
                viewPagerHeight = ScreenMetrics
                    .from(context)
                    .let { screenMetrics ->
                        min(screenMetrics.widthPx, screenMetrics.heightPx) * 3 / 4
                    }
                // The ids list passed here is also used by shareTo and the save button, so page
                // indexes map to the same image ids everywhere.
                adapter = ImagePagerAdapter(fragment = this@ShareOoiStoriesDialog, ids)
            }

            instagramButton = findView(R.id.instagram)
            // Each app button is shown and wired only when its share target is reported available;
            // otherwise it stays hidden without a listener.
            if (IntentFactory.isShareTargetAvailable(this@ShareOoiStoriesDialog.context, ShareAppType.INSTAGRAM)) {
                instagramButton?.isVisible = true
                instagramButton?.setOnClickListener { shareTo(ShareAppType.INSTAGRAM, ids) }
            } else {
                instagramButton?.isVisible = false
            }

            facebookButton = findView<Button>(R.id.facebook)
            if (IntentFactory.isShareTargetAvailable(this@ShareOoiStoriesDialog.context, ShareAppType.FACEBOOK)) {
                facebookButton?.isVisible = true
                facebookButton?.setOnClickListener { shareTo(ShareAppType.FACEBOOK, ids) }
            } else {
                facebookButton?.isVisible = false
            }

            othersButton = findView(R.id.others)
            // Opens the share options dialog for the snippet, tagged with the class name.
            othersButton?.setOnClickListener {
                showDialogIfAbsent(
                    ShareOptionsDialog.newInstance(snippet.id, snippet.title),
                    ShareOptionsDialog::class.java.name
                )
            }

            saveButton = findView(R.id.save)
            saveButton?.setOnClickListener {
                // With no pager the page falls back to 0, so the snippet's own image is saved;
                // page 0 maps to a null image id, as in the adapter.
                val page = viewPager?.currentItem ?: 0

                viewModel.saveImage(
                    requireContext(),
                    snippet.id,
                    if (page == 0) null else ids[page],
                    imageSize,
                    ShareAppType.SAVEPHOTOS
                )
            }
        }

        return binding.view
    }

    /**
     * Uses the same mapping from page to image id as the save button and the adapter, and sends
     * the share request for the current page to the view model; the result arrives through the
     * share state observer.
     */
    private fun shareTo(appType: ShareAppType, ids: List<String>) {
        val page = viewPager?.currentItem ?: 0

        viewModel.shareImage(
            requireContext(),
            snippet.id,
            if (page == 0) null else ids[page],
            imageSize, appType
        )
    }
}
