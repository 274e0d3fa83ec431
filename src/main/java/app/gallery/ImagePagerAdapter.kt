/*
 * Shows a swipeable gallery in which each page holds either a zoomable photo loaded through Glide
 * or a cued YouTube video, chosen by whether the image carries a YouTube id. The adapter creates
 * one ItemHolder per page in instantiateItem, keys it by position in a SparseArray, and releases
 * and drops it in destroyItem, so the array only holds pages the pager currently keeps.
 * updateActiveItem walks those holders to mark the visible page and pause video on the others.
 * Because getItemPosition always answers POSITION_NONE, notifyDataSetChanged rebuilds every page,
 * which is what both setImages and the error reload button rely on.
 */
package app.gallery

import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import comments.SharedElementTransitions
import app.ui.binding.LayoutHolder
import androidx.core.view.ViewCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.util.ArrayList

internal class ImagePagerAdapter(fragment: BaseFragment) : PagerAdapter() {

    /**
     * Receives taps on a page; image is null when the tap lands on a video page's touch intercept
     * view.
     */
    fun interface PageListener {
        fun onImageClicked(image: Image?, outside: Boolean)
    }

    var listener: PageListener? = null

    /**
     * Requests are tied to the fragment passed in, and holders clear their own photo requests
     * through this in release.
     */
    private val glideRequests = OAGlide.with(fragment)

    private val images = ArrayList<Image>()
    /**
     * Live holders keyed by pager position, filled in instantiateItem and emptied in destroyItem.
     */
    private val holders = SparseArray<ItemHolder>()

    private val lifecycle = fragment.lifecycle

    /**
     * Returns null for any out-of-range position, for example -1 or images.size, instead of
     * throwing.
     */
    fun getImage(position: Int): Image? {
        return when {
            position in 0..(images.size - 1) -> images[position]
            else -> null
        }
    }

    /**
     * Only the page at position gets a transition name; every other live page loses its name and
     * has its video paused.
     */
    fun updateActiveItem(position: Int) {
        for (i in 0 until holders.size()) {
            val holder = holders.valueAt(i)
            if (holders.keyAt(i) == position) {
                holder.setActive(true)
            } else {
                holder.setActive(false)
                holder.pause()
            }
        }
    }

    /**
     * Releasing before removal frees the Glide request, the lifecycle observer and the player of
     * the destroyed page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)

        holders[position]?.release()
        holders.remove(position)
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the adapter.
     */
    fun setImages(images: List<Image>) {
        this.images.clear()
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = images.size

    /**
     * Returning POSITION_NONE makes the pager treat every page as stale on notifyDataSetChanged,
     * destroying and re-creating each live page and its holder.
     */
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val context = view.context
        val inflater = LayoutInflater.from(context)

        val layoutHolder = LayoutHolder.inflate(R.layout.pager_item_image, inflater, view)
        // Inserted at index 0 and sized to fill the container.
        view.addView(layoutHolder.view, 0, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        val holder = ItemHolder(this, images[position], layoutHolder)
        // The holder copies the listener at creation, so a listener set later only reaches pages
        // created afterwards.
        holder.listener = listener

        holder.load()

        holders.put(position, holder)

        return layoutHolder.view
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view == item

    //
    // ItemHolder
    //

    internal class ItemHolder(
        val adapter: ImagePagerAdapter,
        val image: Image,
        layout: LayoutHolder
    ) {
        /**
         * Holds the views of one page and loads its content once, either a photo or a YouTube
         * video.
         */
        val touchInterceptView = layout.findView<View>(R.id.touchInterceptView)
        val loadingState = layout.findView<LoadingStateView>(R.id.loading_state)
        val photoView = layout.findView<PhotoView>(com.huawei.wearengine.R.id.image)
        val videoIcon = layout.findView<ImageView>(R.id.video_icon)
        val youtubePlayerView = layout.findView<YouTubePlayerView>(R.id.youtube_player_view)

        var listener: PageListener? = null

        /**
         * True until load has started; the error callbacks set it back so load may run again.
         */
        private var pendingLoad = true

        init {
            with(photoView) {
                adjustViewBounds = true
                isZoomable = true
                // Minimum size is the full display, so the photo view fills the screen even before
                // its drawable arrives.
                minimumWidth = photoView.resources.displayMetrics.widthPixels
                minimumHeight = photoView.resources.displayMetrics.heightPixels

                setOnPhotoTapListener { _, _, _ -> listener?.onImageClicked(image, false) }
            }

            loadingState.state = LoadingStateView.LoadingState.BUSY

            if (image.videoInfo?.youtubeId != null) {
                videoIcon.visibility = View.VISIBLE
                youtubePlayerView.visibility = View.VISIBLE

                // Returning false leaves the touch unconsumed, so it still reaches the player
                // while the listener is told of a tap with a null image.
                touchInterceptView.setOnTouchListener { _, _ ->
                    listener?.onImageClicked(null, false)
                    false
                }
            } else {
                videoIcon.visibility = View.GONE
                youtubePlayerView.visibility = View.GONE
            }
        }

        /**
         * Must run when the page is destroyed; it cancels the photo request, detaches the player
         * from the fragment lifecycle and frees the player.
         */
        fun release() {
            adapter.glideRequests.clear(photoView)
            adapter.lifecycle.removeObserver(youtubePlayerView)
            youtubePlayerView.release()
        }

        fun load() {
            if (!pendingLoad) {
                return
            }

            pendingLoad = false

            // Video pages attach the player to the fragment lifecycle and wait for onReady before
            // cueing, which loads the video at 0 seconds without starting it.
            if (image.videoInfo?.youtubeId != null) {
                adapter.lifecycle.addObserver(youtubePlayerView)

                youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        loadingState.state = LoadingStateView.LoadingState.IDLE

                        image.videoInfo?.run {
                            youtubeId?.let { youTubePlayer.cueVideo(it, 0.0f) }
                        }
                    }

                    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                        loadingState.state = LoadingStateView.LoadingState.ERRONEOUS
                        pendingLoad = true

                        // Reloading rebuilds all pages through notifyDataSetChanged, since
                        // getItemPosition returns POSITION_NONE.
                        loadingState.onReloadClickListener = { adapter.notifyDataSetChanged() }
                    }
                })
            } else {
                ImageHelper.loadSnippetMax(adapter.glideRequests, image)
                    .listener(object : RequestListener<Drawable> {
                        // Returning true tells Glide the drawable is handled here, so it is set by
                        // hand with the current zoom matrix carried over.
                        override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            loadingState.state = LoadingStateView.LoadingState.IDLE

                            // Keep the photo view's matrix across the drawable change
                            val matrix = Matrix()
                            photoView.getSuppMatrix(matrix)
                            photoView.setImageDrawable(resource)
                            photoView.setSuppMatrix(matrix)

                            return true
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            loadingState.state = LoadingStateView.LoadingState.ERRONEOUS
                            pendingLoad = true

                            loadingState.onReloadClickListener = { adapter.notifyDataSetChanged() }

                            // Returning false lets Glide go on to the target's own failure
                            // handling after the error state is shown.
                            return false
                        }
                    })
                    .into(photoView)
            }
        }

        fun pause() {
            // The pause action runs once the player is ready, so it also works on a player that is
            // still initialising.
            youtubePlayerView.getYouTubePlayerWhenReady(PauseVideoAction())
        }

        /**
         * A transition name is set only when a drawable is present, so a shared element transition
         * never targets an empty photo view.
         */
        fun setActive(allow: Boolean) {
            if (!allow) {
                ViewCompat.setTransitionName(photoView, null)
            } else if (photoView.drawable != null) {
                ViewCompat.setTransitionName(photoView, SharedElementTransitions.createTransitionName(null, image.id))
            }
        }

        class PauseVideoAction : YouTubePlayerCallback {
            override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                youTubePlayer.pause()
            }
        }
    }
}
