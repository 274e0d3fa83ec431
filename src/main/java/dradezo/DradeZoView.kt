/*
 * Runs an audio player panel inside the given ConstraintLayout, following either the shared
 * controller from DradeZoManager or a locally built ExoPlayer, depending on PlayerType. Audio
 * entries become MediaItems asynchronously. When they arrive, refreshPager shows the panel and
 * calls playMedia, which decides whether to mirror the manager's current item or start local
 * playback. Attaching the layout to a window runs the same decision. Detaching releases the local
 * player and unregisters from the manager. Player transitions and pager swipes keep the name, the
 * description and the pager page in step with the current playlist index.
 */
package dradezo

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.content.dradezo.player.AudioPlaybackController
import de.alpstein.alpregio.HistorischesWeserbergland.R
import html.HtmlParser
import app.dradezo.dradeZoImages
import app.dradezo.loadMediaItems
import com.google.android.exoplayer2.util.EventLogger
import app.snippet.Logger2

/**
 * Listens both to DradeZoManager and to contentView's attach state, so playback setup and teardown
 * follow the window lifetime of the layout.
 */
class DradeZoView(
    private val context: Context,
    private val contentView: ConstraintLayout,
    private val playerType: PlayerType = PlayerType.REMOTE_AND_LOCAL,
    darkMode: Boolean = false,
    private val showFullDescription: Boolean = false,
) : DradeZoManager.Listener, View.OnAttachStateChangeListener {

    /**
     * Only startLocalPlayback creates this player. It stays null while following the remote
     * controller and after releasePlayer.
     */
    private var player: ExoPlayer? = null
    /**
     * Items are appended by each loadAudios callback and never cleared, so repeated loads
     * accumulate. The order is both the local playlist order and the pager page order.
     */
    private val mediaItems = mutableListOf<MediaItem>()
    private val playerManager = DradeZoManager.getInstance(context)
    /**
     * Gets the media id on every player transition and on every change of the manager's item.
     */
    private var listener: MediaSelectionListener? = null

    private var titleView: TextView? = null
    private var mediaNameView: TextView? = null
    private var mediaDescriptionView: TextView? = null
    private var mediaIconView: ImageView? = null
    private var pagerAdapter: PagerAdapter? = null
    private var pager: ViewPager? = null
    private var tabDotsLayout: TabLayout? = null
    private var playerControlView: PlayerControlView? = null

    var ooi: OoiDetailed? = null

    /**
     * Fills darkMode and showFullDescription with false, for callers that cannot use Kotlin
     * default arguments.
     */
    constructor(
        context: Context,
        contentView: ConstraintLayout,
        playerType: PlayerType,
    ) : this(context, contentView, playerType, false, false)

    /**
     * Fills showFullDescription with false.
     */
    constructor(
        context: Context,
        contentView: ConstraintLayout,
        playerType: PlayerType,
        darkMode: Boolean,
    ) : this(context, contentView, playerType, darkMode, false)

    /**
     * Assigned at the end of init, before any call can reach startLocalPlayback, which adds it to
     * each new player.
     */
    private lateinit var playerListener: Player.Listener

    init {
        // Inflating into contentView attaches the children, so the findViewById lookups below
        // resolve inside it.
        View.inflate(context, R.layout.audio_controller_view, contentView)
        titleView = contentView.findViewById(R.id.title)
        mediaNameView = contentView.findViewById(R.id.media_name)
        mediaDescriptionView = contentView.findViewById(R.id.media_description)
        mediaIconView = contentView.findViewById(R.id.media_icon)
        pagerAdapter = PagerAdapter()
        pager = contentView.findViewById(R.id.audio_slider_view_pager)
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (playerType == PlayerType.REMOTE_AND_LOCAL) {
                    if (player != null) {
                            // Page index equals playlist index because both come from mediaItems.
                            // TIME_UNSET starts the item at its default position. Swipes do
                            // nothing while no local player exists.
                            player?.seekTo(position, C.TIME_UNSET)
                        }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        tabDotsLayout = contentView.findViewById(R.id.tab_dots_layout)
        // With autoRefresh set to true, the dots follow adapter changes made later in
        // refreshPager.
        tabDotsLayout?.setupWithViewPager(pager, true)
        playerControlView = contentView.findViewById(R.id.audio_player_control_view)
        // A negative timeout keeps the controls shown instead of hiding them after a delay.
        playerControlView?.setShowTimeoutMs(-1)

        if (darkMode) {
            val color =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
            // Play and pause get a white circle with a black icon. Next, previous, the time bar
            // and the labels turn white.
            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.setBackgroundResource(R.drawable.ic_circle_white)
            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))
            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.setBackgroundResource(R.drawable.ic_circle_white)
            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))
            playerControlView?.findViewById<ImageButton>(R.id.exo_next)?.imageTintList = color
            playerControlView?.findViewById<ImageButton>(R.id.exo_prev)?.imageTintList = color
            playerControlView?.findViewById<TextView>(R.id.exo_duration)?.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setPlayedColor(ContextCompat.getColor(context, R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setScrubberColor(ContextCompat.getColor(context, R.color.oa_white))
            mediaNameView?.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            mediaIconView?.imageTintList = color
        }
        // Hidden until refreshPager or updatePlayingMedia decides there is something to show.
        contentView.visibility = View.GONE
        contentView.addOnAttachStateChangeListener(this)

        // Only REMOTE_ONLY shows the title row, where showMediaItem prefixes the item name with
        // the ooi title.
        titleView?.visibility = if (playerType == PlayerType.REMOTE_ONLY) View.VISIBLE else View.GONE
        mediaNameView?.visibility = View.VISIBLE
        mediaDescriptionView?.visibility = View.VISIBLE // will be hidden if needed via showMediaItem()
        mediaIconView?.visibility = View.VISIBLE

        // refreshPager can hide the pager and dots again when there are fewer than two items.
        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            tabDotsLayout?.visibility = View.VISIBLE
            pager?.visibility = View.VISIBLE
        }

        playerListener = object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        if (playWhenReady) {
                            // Ready with playWhenReady reports onSpeechStarted to the manager
                            // before playing. Ready without it pauses the local player.
                            setPaused(true)
                            player?.prepare()
                            player?.play()
                        } else {
                            player?.pause()
                        }
                    }
                    Player.STATE_ENDED -> {
                        // Reaching the end reports onSpeechCompleted to the manager.
                        setPaused(false)
                    }
                    else -> {}
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                listener?.onMediaSelected(mediaItem?.mediaId)
                showMediaItem(mediaItem)
            }
        }
    }

    /**
     * Re-runs the full playMedia decision whether the manager turned active or inactive.
     */
    override fun onActiveChanged(active: Boolean) {
        playMedia()
    }

    override fun onPausedChanged(paused: Boolean) {
    }

    /**
     * Does nothing while the manager has no controller. Otherwise the control view is detached and
     * then bound to that controller.
     */
    fun updatePlayingMedia(currentPlayingMediaId: String?) {
        val mediaController = playerManager.getMediaController() ?: return
        playerControlView?.setPlayer(null)
        playerControlView?.setPlayer(mediaController)
        when (playerType) {
            PlayerType.REMOTE_ONLY -> {
                // show current playing media
                if (mediaController.currentMediaItemIndex == C.INDEX_UNSET || !playerManager.isActive()) {
                    contentView.visibility = View.GONE
                } else {
                    val mediaItemWithTitle =
                        playerManager.getItemWithTitle(mediaController.currentMediaItemIndex)
                    if (mediaItemWithTitle != null) {
                        contentView.visibility = View.VISIBLE
                        showMediaItem(mediaItemWithTitle.first, mediaItemWithTitle.second)
                    }
                }
            }
            PlayerType.REMOTE_AND_LOCAL -> {
                // show currently selected media item
                val mediaItem = mediaItems.firstOrNull {
                    it.mediaId == currentPlayingMediaId
                }
                showMediaItem(mediaItem)
            }
            else -> {
            }
        }
    }

    fun showOoiDetailed(ooiDetailed: OoiDetailed) {
        // Only logs the misuse. Loading still goes ahead.
        if (playerType != PlayerType.REMOTE_AND_LOCAL) {
            Logger2.log("DradeZoContent", "Must not be called for playerType != REMOTE_AND_LOCAL")
        }
        ooi = ooiDetailed
        loadAudios(ooiDetailed.dradeZoImages())
    }

    fun showLocalAudios(audios: List<Image>?) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            Logger2.log("DradeZoContent", "Must not be called for playerType != LOCAL_ONLY")
        }
        loadAudios(audios)
    }

    /**
     * Null or empty input is ignored. For other input the callback runs whenever loading finishes,
     * appends the items and calls refreshPager, which calls playMedia.
     */
    fun loadAudios(audios: List<Image>?) {
        if (!audios.isNullOrEmpty()) {
            audios.loadMediaItems(context) {
                this.mediaItems.addAll(it)
                refreshPager()
            }
        }
    }

    override fun onMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?) {
        listener?.onMediaSelected(mediaItem?.mediaId)
        playMedia()
    }

    /**
     * JvmOverloads also exposes a no-argument playMedia() to Java.
     */
    @JvmOverloads
    fun playMedia(mediaId: String? = null) {
        // Same singleton as the playerManager field, fetched again.
        val playerManager = DradeZoManager.getInstance(context)
        val isActive = playerManager.isActive()

        /*
         * If there are already audio guide items in the manager, but they are from a different ooi
         * than the ooi detail page currently displayed, and we want to play local items instead,
         * reset the player so it is regenerated with the local audio items.
         */
        if (isActive && playerType != PlayerType.LOCAL_ONLY) {
            playerManager.addListener(this)
            // True only when the manager's current item has a non-empty id present in the local
            // list. For example, manager on "a" with local ["a","b"] gives true, so the view
            // mirrors the remote controller. Manager on "x" gives false, so REMOTE_AND_LOCAL
            // starts its own player.
            val ooiIsInMediaItems = !playerManager.getCurrentItem()?.mediaId.isNullOrEmpty() &&
                    mediaItems.map { it.mediaId }
                        .contains(playerManager.getCurrentItem()?.mediaId)
            if (!ooiIsInMediaItems && playerType != PlayerType.REMOTE_ONLY) {
                startLocalPlayback(mediaId)
            } else {
                // The local player is released before the controls are rebound to the manager's
                // controller.
                releasePlayer()
                updatePlayingMedia(playerManager.getCurrentItem()?.mediaId)
            }
        } else {
            when (playerType) {
                PlayerType.REMOTE_AND_LOCAL -> {
                    startLocalPlayback(mediaId)
                }
                PlayerType.REMOTE_ONLY -> {
                    // While the manager is inactive, REMOTE_ONLY stays hidden until
                    // onActiveChanged calls playMedia again.
                    contentView.visibility = View.GONE
                    playerManager.addListener(this)
                }
                PlayerType.LOCAL_ONLY -> {
                    // LOCAL_ONLY ignores mediaId here, so startLocalPlayback shows the first item.
                    startLocalPlayback()
                }
            }
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        playMedia()
    }

    override fun onViewDetachedFromWindow(view: View) {
        releasePlayer()
        playerManager.removeListener(this)
    }

    /**
     * true maps to onSpeechStarted and false to onSpeechCompleted on the manager.
     */
    fun setPaused(pause: Boolean) {
        if (pause) {
            playerManager.onSpeechStarted()
        } else {
            playerManager.onSpeechCompleted()
        }
    }

    /**
     * Does nothing when no local player exists. It also clears the control view so it does not
     * keep the released instance.
     */
    fun releasePlayer() {
        player?.let {
            it.stop()
            it.release()
            player = null
            playerControlView?.player = null
        }
    }

    /**
     * Only LOCAL_ONLY with an existing player reacts. An unknown id is ignored. For example, "b"
     * in ["a","b"] seeks to index 1, applies playWhenReady and shows "b".
     */
    fun playLocalMedia(mediaId: String, playWhenReady: Boolean) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            return
        }
        player?.let { player ->
            if (mediaItems.isNullOrEmpty()) {
                return
            }
            if (mediaItems.map { it.mediaId }.contains(mediaId)) {
                val index = mediaItems.indexOfFirst {
                    it.mediaId == mediaId
                }
                player.seekTo(index, C.TIME_UNSET)
                player.playWhenReady = playWhenReady
                showMediaItem(mediaItems.first { it.mediaId == mediaId })
            }
        }
    }

    fun setListener(listener: MediaSelectionListener) {
        this.listener = listener
    }

    fun getContext(): Context {
        return context
    }

    /**
     * Does nothing with no items. Otherwise it always releases and rebuilds, because releasePlayer
     * leaves player null, so the branch below always runs.
     */
    @JvmOverloads
    fun startLocalPlayback(mediaId: String? = null) {
        if (mediaItems.isNullOrEmpty()) {
            return
        }
        releasePlayer()
        if (player == null) {
            player = ExoPlayer.Builder(context)
                .build()
                .also {
                    // Passing true lets ExoPlayer manage audio focus with the shared attributes.
                    it.setAudioAttributes(
                        AudioPlaybackController.getInstance(context).audioAttributes,
                        true,
                    )
                    // Playback pauses when output becomes noisy, for example when headphones are
                    // unplugged.
                    it.setHandleAudioBecomingNoisy(true)
                }
            playerControlView?.setPlayer(player)
            player?.setMediaItems(mediaItems)
            player?.addListener(playerListener)
        }
        OAApplication.getAppServices(context)?.let {
            // Adds an EventLogger to the new player on each rebuild while audio debugging is on.
            if (it.isAudioDebugging) {
                player?.addAnalyticsListener(EventLogger())
            }
        }
        // For example, "b" in ["a","b","c"] seeks to index 1 and shows "b". A null or unknown id
        // shows the first item, where the new player already starts.
        if (mediaId != null && mediaItems.any { it.mediaId == mediaId }) {
            player?.seekTo(mediaItems.indexOfFirst { it.mediaId == mediaId }, C.TIME_UNSET)
            showMediaItem(mediaItems.first { it.mediaId == mediaId })
        } else {
            showMediaItem(mediaItems[0])
        }
    }

    /**
     * Always makes the panel visible, then runs playMedia so playback matches the new item list.
     */
    fun refreshPager() {
        contentView.visibility = View.VISIBLE
        // A pager only appears for REMOTE_AND_LOCAL with two or more items. A single item hides
        // both the pager and the dots.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && mediaItems.size > 1) {
            pager?.adapter = pagerAdapter
            pagerAdapter?.notifyDataSetChanged()
        } else {
            pager?.visibility = View.GONE
            tabDotsLayout?.visibility = View.GONE
        }
        playMedia()
    }

    /**
     * Returns early on null. The description is the HTML string in localConfiguration.tag
     * converted to plain text, and it is hidden when there is no tag.
     */
    fun showMediaItem(mediaItem: MediaItem?, ooiTitle: String? = null) {
        if (mediaItem == null) {
            return
        }
        mediaNameView?.text =
            if (ooiTitle == null) mediaItem.mediaMetadata.title else "$ooiTitle - ${mediaItem.mediaMetadata.title}"
        mediaDescriptionView?.apply {
            if (mediaItem.localConfiguration?.tag != null) {
                text =
                    HtmlParser.fromHtml(mediaItem.localConfiguration?.tag as? String).toString()
                // Removes the line limit and the ellipsis so the whole description shows.
                if (showFullDescription) {
                    maxLines = Int.MAX_VALUE
                    ellipsize = null
                }
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        // The pager follows the item only while a local player exists. indexOf compares with
        // equals against mediaItems.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && player != null) {
            val index = mediaItems.indexOf(mediaItem)
            pager?.currentItem = index
        }
    }

    /**
     * Raw values are 1, 2 and 3, from the shifts and the literal.
     */
    enum class PlayerType(private val rawValue: Int) {
        REMOTE_ONLY(0x0001 shl 0),
        REMOTE_AND_LOCAL(0x0001 shl 1),
        LOCAL_ONLY(3);
    }

    /**
     * Pages are empty ConstraintLayouts. The pager exists only for swiping and the dots, and its
     * count tracks mediaItems.
     */
    inner class PagerAdapter : androidx.viewpager.widget.PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun getCount(): Int =
            mediaItems.size

        /**
         * Each page must be added to the container and returned, so that isViewFromObject can
         * match it and destroyItem can remove it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemLayout = ConstraintLayout(context)
            container.addView(itemLayout)
            return itemLayout
        }

        override fun isViewFromObject(view: View, someObject: Any): Boolean =
            view == someObject
    }
}
