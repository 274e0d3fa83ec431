/*
 * Shows a list of images as swipeable pages in a ViewPager, playing a page inline as a cued
 * YouTube video when its image carries a YouTube id. bindImages stores the Glide requests and ids,
 * optionally reverses the list for right-to-left layouts, installs a fresh ImagePagerAdapter and
 * jumps to the restored page or the page of the primary image. Each page selection refreshes the
 * credit text and calls showPrimaryImage with that page's image id. The current page survives
 * recreation through ViewPagerSavedState, which is read back on the next bindImages.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import de.alpstein.alpregio.HistorischesWeserbergland.R

import app.extensions.findCreditPrefixResId

import formatting.TextFormatter

import app.gallery.ImageHelper

import app.snippet.TextViewHelper

open class ViewPagerPrimaryImageView : PrimaryImageView {

    /**
     * Looked up by id in initViews during construction, so the view hierarchy must already contain
     * this pager by then.
     */
    private lateinit var viewPager: ViewPager

    var glideRequests: GlideRequests? = null

    /**
     * Adapter positions index this list directly, so after reversal position 0 is the last image
     * passed in.
     */
    private var images: List<Image>? = null

    /**
     * Only set in bindImages; the adapter draws the logo only on the page at this position.
     */
    private var selectedPosition: Int = 0

    private var logoImage: Image? = null

    private var rightToLeft: Boolean = false

    /**
     * Set by onRestoreInstanceState and never cleared, so it wins over primaryImageId on every
     * later bindImages.
     */
    private var restoredPosition: Int? = null

    var itemClickListener: ((Image) -> Unit)? = null

    private var ooiId: String? = null

    private var lastModified: String? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    override fun bindImages(
        glideRequests: GlideRequests?,
        ooiId: String?,
        changedByClientAt: String?,
        primaryImageId: String?,
        logoImageId: String?,
        images: List<Image>?,
        overlayIconResId: Int
    ) {
        this.glideRequests = glideRequests
        this.ooiId = ooiId
        this.lastModified = changedByClientAt

        // A missing primary image hides the whole view before any images or logo are stored.
        if (primaryImageId == null) {
            visibility = View.GONE
            return
        }

        // A null id leaves any earlier logo in place.
        if (logoImageId != null) {
            logoImage = Image.builder().id(logoImageId).build()
        }

        if (images != null) {
            // Right-to-left layouts show the images in reverse order
            this.images = if (rightToLeft) images.reversed() else images

            // The old adapter is notified of the new list and then replaced by a fresh adapter,
            // which rebuilds every page.
            viewPager.adapter?.notifyDataSetChanged()
            viewPager.visibility = View.VISIBLE

            viewPager.adapter = ImagePagerAdapter()

            // Example: images [a, b, c] in right-to-left with primary b become [c, b, a], so
            // indexOfFirst gives 1. If no id matches, indexOfFirst gives -1, which fails the range
            // check below and leaves the pager where it was.
            val position = restoredPosition
                ?: this.images?.indexOfFirst { it.id == primaryImageId }
                ?: 0

            // The incoming list has the same size as the possibly reversed one, so its indices
            // bound both.
            if (position in images.indices) {
                viewPager.currentItem = position
                selectedPosition = position
            }
        }

        // The logo id is not passed on; the adapter shows the logo on the selected page instead.
        super.bindImages(
            glideRequests, ooiId, changedByClientAt, primaryImageId, null, images, overlayIconResId
        )
    }

    override fun showPrimaryImage(
        glideRequests: GlideRequests,
        ooiId: String?,
        lastModified: String?,
        primaryImageId: String?
    ) {
        // Stored so later page selections can reload through the same requests.
        this.glideRequests = glideRequests

        if (primaryImageId == null) {
            visibility = View.GONE
            return
        }

        super.showPrimaryImage(glideRequests, ooiId, lastModified, primaryImageId)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast throws if the state did not come from onSaveInstanceState of this class.
        val savedState = state as ViewPagerSavedState

        super.onRestoreInstanceState(savedState.superState)

        // Only remembered here; the page is applied when bindImages next runs.
        restoredPosition = savedState.selectedPosition
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Without a parent state nothing is saved, so the current page is lost.
        val superState = super.onSaveInstanceState() ?: return null

        val savedState = ViewPagerSavedState(superState)
        savedState.selectedPosition = viewPager.currentItem

        return savedState
    }

    // Updates the visibility of the copyright field in the view on page change
    // @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageSelected
    fun updateCopyrightVisibility(image: Image, copyrightView: TextView?) {
        // Example: credit lines ["A", "B"] are joined to "A, B" and formatted with the image's
        // credit prefix. When showCopyright is false the view is left untouched.
        val creditLines = getCreditLines(image)
        if (showCopyright) {
            val result = TextUtils.join(", ", creditLines)

            copyrightView?.let {
                val isValidText = creditLines.isNotEmpty() && TextViewHelper.setTextOrHide(
                    copyrightView,
                    TextFormatter.create(context, image.findCreditPrefixResId()).arg(result).format()
                )
                // INVISIBLE rather than GONE keeps the credit line's space, so the layout does not
                // jump between pages.
                copyrightView.visibility = if (isValidText) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    private fun initViews() {
        // Read once at construction, before any images are bound, so bindImages can decide whether
        // to reverse the list.
        rightToLeft = resources.getBoolean(com.zendelix.navigation.R.bool.is_right_to_left)

        viewPager = findViewById(R.id.primary_image_slider_view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Ignores selections while no images are bound.
                val image = images?.get(position) ?: return

                updateCopyrightVisibility(image, textAuthor)

                // Before bindImages or showPrimaryImage supplies Glide requests, a page change
                // only updates the credits.
                glideRequests?.let {
                    showPrimaryImage(it, ooiId, lastModified, image.id)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Reports the image of the current page; clicks on a page's image or player view are
        // handled by their own listeners.
        setOnClickListener {
            val clickedImage = images?.getOrNull(viewPager.currentItem)
            if (clickedImage != null) {
                itemClickListener?.invoke(clickedImage)
            }
        }
    }

    companion object {
        @JvmStatic
        fun findBackgroundImage(images: List<Image>?): Image? {
            images ?: return null

            return images.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
        }
    }

    /**
     * The view fields are overwritten each time a page is instantiated, so showImage and showLogo
     * act on the page most recently built.
     */
    inner class ImagePagerAdapter : PagerAdapter() {

        private lateinit var logoView: ImageView

        private lateinit var logoCardView: CardView

        private lateinit var imageView: ImageView

        private lateinit var youtubePlayerView: YouTubePlayerView

        override fun getCount() = images?.size ?: 0

        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            // Each page object is its own inflated layout.
            return view == someObject
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            val layout = inflater?.inflate(R.layout.view_ooi_image_slider_page, container, false) as ViewGroup

            imageView = layout.findViewById(R.id.ooi_image_slider_page_image)
            logoView = layout.findViewById(R.id.ooi_image_slider_page_logo)
            logoCardView = layout.findViewById(R.id.ooi_image_slider_page_logo_card_view)
            youtubePlayerView = layout.findViewById(R.id.youtube_player_view)

            val image = images?.get(position)

            if (image != null) {
                // An image with a YouTube id becomes a video page; every other image is loaded as
                // a still.
                if (image.videoInfo?.youtubeId != null) {
                    youtubePlayerView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE

                    try {
                        // findFragment throws when the container is not inside a fragment, which
                        // sends the page to the still-image fallback in the catch below.
                        val lifecycle = container.findFragment<Fragment>().lifecycle
                        lifecycle.addObserver(youtubePlayerView)
                        youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                            override fun onReady(youTubePlayer: YouTubePlayer) {
                                // Cueing at 0 seconds loads the video without starting playback.
                                image.videoInfo?.youtubeId?.let { youtubeId ->
                                    youTubePlayer.cueVideo(youtubeId, 0f)
                                }
                            }

                            // Falls back to the still image if the video cannot be played
                            override fun onError(
                                youTubePlayer: YouTubePlayer,
                                error: PlayerConstants.PlayerError
                            ) {
                                // Re-reads the views from this page's layout because the adapter
                                // fields may point at a later page by the time the error arrives.
                                imageView = layout.findViewById(R.id.ooi_image_slider_page_image)
                                youtubePlayerView = layout.findViewById(R.id.youtube_player_view)
                                showImage(image)
                            }
                        })

                        youtubePlayerView.setOnClickListener {
                            itemClickListener?.invoke(image)
                        }
                    } catch (e: Exception) {
                        showImage(image)
                    }
                } else {
                    showImage(image)

                    // The logo appears only on the still-image page matching selectedPosition when
                    // that page is built.
                    if (position == selectedPosition) {
                        logoImage?.let { showLogo(it) }
                    }
                }
            }

            // The page must be attached before returning it, since isViewFromObject matches the
            // returned object against the child view.
            container.addView(layout)

            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View?)

            // Every page layout contains the player view, so image pages are released the same way
            // as video pages.
            val pagePlayerView = (someObject as View).findViewById<YouTubePlayerView>(R.id.youtube_player_view)
            // Removing the observer fails when no fragment is found; runCatching ignores that so
            // the player is still released.
            runCatching { container.findFragment<Fragment>().lifecycle.removeObserver(pagePlayerView) }
            pagePlayerView.release()
        }

        private fun showImage(image: Image) {
            // Without Glide requests the page stays as inflated.
            glideRequests?.let { glide ->
                youtubePlayerView.visibility = View.GONE
                imageView.visibility = View.VISIBLE

                // Placeholder and error drawables come from the inherited fields.
                ImageHelper.loadSnippetMax(glide, image)
                    .placeholder(resolvedPlaceHolderResId)
                    .error(errorResId)
                    .into(imageView)

                imageView.setOnClickListener {
                    itemClickListener?.invoke(image)
                }
            }
        }

        private fun showLogo(logo: Image) {
            glideRequests?.let { glide ->
                logoCardView.visibility = View.VISIBLE

                glide.load(
                    OAImage.builder(logo)
                        .mediumSquare()
                        .alpha(true)
                        .build()
                )
                    .priority(Priority.LOW)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                    .listener(object : RequestListener<Drawable> {
                        // A failed logo hides both the logo and its card; returning false lets
                        // Glide go on to the error handling of the target.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            logoView.visibility = View.GONE
                            logoCardView.visibility = View.GONE
                            return false
                        }

                        // Returning false lets Glide put the drawable into the logo view itself.
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ) = false
                    })
                    .into(logoView)
            }
        }
    }

    /**
     * A subclass of [View.BaseSavedState] that will store the position of the current item of the view pager.
     */
    class ViewPagerSavedState : BaseSavedState {
        var selectedPosition: Int = 0

        constructor(superState: Parcelable) : super(superState)

        /**
         * Must read in the same order writeToParcel writes: the parent state first, then the
         * position.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            selectedPosition = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(selectedPosition)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ViewPagerSavedState> = object : Parcelable.Creator<ViewPagerSavedState> {
                override fun createFromParcel(`in`: Parcel) = ViewPagerSavedState(`in`)

                override fun newArray(size: Int) = arrayOfNulls<ViewPagerSavedState>(size)
            }
        }
    }
}
