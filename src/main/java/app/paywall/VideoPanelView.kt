/*
 * Plays a knowledge page's video muted in a panel, under its title and short HTML description. The
 * player is built and bound in onAttachedToWindow and released in onDetachedFromWindow. Between
 * them, pager visibility changes, taps on the click overlay and player state events each set flags
 * in PlaybackState and call updatePlayback, which brings the player in line with the play request.
 * The source is a video bundled in the assets when one matches the URL, otherwise the network
 * through a disk cache.
 */
package app.paywall

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.common.hash.Hashing
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.io.InputStream
import java.nio.charset.Charset
import html.HtmlParser

class VideoPanelView(
        context: Context,
        attributeSet: AttributeSet?
) : PanelView(context, attributeSet) {

    private var player: ExoPlayer? = null
    /**
     * Set by bindPanel and read by bindVideo, so a video loads only if bindPanel ran before the
     * view was attached.
     */
    var panel: KnowledgePage? = null

    private val playRequest = PlayRequest()
    private val playbackState = PlaybackState()

    private var mediaConfig: CacheDataSource.Factory? = null
    private var cacheMediaSourceFactory: MediaSource.Factory? = null

    private val videoView: TextureView
    private val titleView: TextView
    private val descriptionView: TextView
    private val clickOverlay: View
    private val scrollView: NestedScrollView

    init {
        val view = inflate(context, R.layout.list_item_paywall_carousel_video_panel, this)

        videoView = findViewById(R.id.video)
        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        clickOverlay = findViewById(R.id.clickOverlay)
        scrollView = findViewById(R.id.scrollView)
        val scrollLayoutParams = scrollView.layoutParams as FrameLayout.LayoutParams
        scrollLayoutParams.topMargin = toolBarPlaceholderHeight
        scrollView.layoutParams = scrollLayoutParams

        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun bindPanel(panel: KnowledgePage) {
        this.panel = panel
        titleView.text = panel.title
        descriptionView.text = HtmlParser.parse(panel.texts.short ?: "")
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        playbackState.visible = visible
        val isVisible = visible
        val isReady = playbackState.ready
        val isPlaying = playbackState.playing
        // ready turns true only once this view has started playing, so a panel that played before
        // asks to play again whenever it becomes visible, even if a tap had paused it.
        if (isVisible && isReady && !isPlaying) {
            playRequest.setPlayRequested(true)
        }
        updatePlayback()
    }

    // Bundled videos are stored in the assets under the SHA-1 of their URL
    private fun findCachedAssetUri(videoUrl: String?): String? {
        // The asset name is the 40-character lowercase hex SHA-1 of the URL; bindVideo only calls
        // this with a non-null URL.
        val filename = Hashing.sha1().hashString(videoUrl!!, Charset.defaultCharset()).toString()

        val assetsManager = resources.assets
        var inputStream: InputStream? = null
        return try {
            val filepath = "videocache/$filename.mp4"
            // Opening the asset only checks that it exists: a missing file throws, the catch turns
            // that into null, and the stream is closed either way.
            inputStream = assetsManager.open(filepath)
            "asset:///$filepath"

        } catch (e: Exception) {
            null

        } finally {
            inputStream?.close()
        }
    }

    private fun initPlayer() {
        // The player is built once per attachment; releasePlayer sets it back to null so the next
        // attach builds a fresh one.
        if (player == null) {

            val httpSource = DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)

            // The size passed is 100 * 1024 * 1024 = 104,857,600 bytes; this factory serves every
            // URL without a bundled asset.
            val cachedSourceFactory = CacheProvider.CacheDataSourceFactory(context, (100 * 1024 * 1024).toLong(), null)
            cacheMediaSourceFactory = ProgressiveMediaSource.Factory(cachedSourceFactory)

            // Reads try CacheProvider's cache first and fall back to HTTP with cross-protocol
            // redirects allowed; fetched data is written into the same cache, and after a cache
            // read error the request bypasses the cache.
            val cacheSourceFactory = CacheDataSource.Factory()
                    .setCache(CacheProvider.getCache(context))
                    .setUpstreamDataSourceFactory(httpSource)
            val cacheSinkFactory = CacheDataSink.Factory()
                    .setCache(CacheProvider.getCache(context))

            mediaConfig = cacheSourceFactory
                    .setCacheWriteDataSinkFactory(cacheSinkFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            val player = ExoPlayer.Builder(context)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(mediaConfig!!))
                    .build()

            player.addListener(object : Player.Listener {
                // Only BUFFERING and READY set loading, which updatePlayback needs before it acts;
                // READY also clears started so the start step runs again.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        this@VideoPanelView.playbackState.loading = true
                        this@VideoPanelView.playbackState.started = true
                        updatePlayback()
                    }
                    if (playbackState == Player.STATE_READY) {
                        this@VideoPanelView.playbackState.loading = true
                        this@VideoPanelView.playbackState.paused = true
                        this@VideoPanelView.playbackState.started = false
                        updatePlayback()
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        // At the end the request turns false, so the video stays stopped until a
                        // tap asks again, and updatePlayback then rewinds it to the start.
                        playRequest.setPlayRequested(false)
                        this@VideoPanelView.playbackState.playing = false
                        this@VideoPanelView.playbackState.ended = true
                        updatePlayback()
                    }
                    if (playbackState == Player.STATE_IDLE) {
                        this@VideoPanelView.playbackState.loading = false
                        updatePlayback()
                    }
                }
            })

            player.addAnalyticsListener(EventLogger(null))

            this.player = player

            player.setVideoTextureView(videoView)
        }
    }

    private fun bindVideo() {
        initPlayer()

        val player = this.player ?: return
        val panel = this.panel ?: return
        // Without a panel or video URL the player still exists but gets no media and no tap
        // handler; PlayRequest starts as true, so the first tap pauses.
        val externalVideoUrl = panel.images?.firstOrNull()?.videoInfo?.externalVideoUrl ?: return

        clickOverlay.setOnClickListener {
            playRequest.setPlayRequested(!playRequest.isPlayRequested())
            updatePlayback()
        }

        val cachedAssetUri = findCachedAssetUri(externalVideoUrl)

        if (cachedAssetUri != null) {
            player.setMediaSource(
                    ProgressiveMediaSource.Factory { AssetDataSource(context) }
                            .createMediaSource(MediaItem.fromUri(Uri.parse(cachedAssetUri)))
            )
        } else {
            player.setMediaSource(cacheMediaSourceFactory!!.createMediaSource(MediaItem.fromUri(externalVideoUrl)), true)
        }

        player.prepare()
        // Panel videos play muted
        player.volume = 0f
        updatePlayback()
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        // visible, ready, attached and the play request are kept, so a later attach continues from
        // them.
        playbackState.loading = false
        playbackState.ended = false
        playbackState.playing = false
        playbackState.paused = false
        playbackState.started = false
    }

    private fun updatePlayback() {
        // When foreground is set, playback is stopped, loading cleared and ended set, and nothing
        // else runs.
        if (playbackState.foreground) {
            if (playbackState.playing) {
                playbackState.playing = false
                player?.stop()
            }
            if (playbackState.loading) {
                playbackState.loading = false
            }
            playbackState.ended = true
            return
        }

        // Nothing happens until the player has reported buffering or ready, and then only while
        // attached or already playing.
        if (!playbackState.loading || (!playbackState.attached && !playbackState.playing)) return

        // The start step rewinds an ended video, then calls play and pause back to back, leaving
        // the player paused with started set.
        if (!playbackState.started && playRequest.isPlayRequested()) {

            if (playbackState.ended) {
                player?.seekTo(0)
                playbackState.ended = false
            }

            player?.play()
            player?.pause()
            playbackState.started = true
        }

        if (playbackState.visible && playbackState.attached) {
            // Example: with the request true and playing false the two differ, so play is called
            // and playing and ready become true; a tap then makes the request false and the next
            // call pauses.
            val startedOrPlaying = playbackState.playing && player?.isPlaying == true

            if (playRequest.isPlayRequested() != startedOrPlaying) {

                if (playRequest.isPlayRequested()) {
                    if (playbackState.ended) {
                        playbackState.ended = false
                        player?.seekTo(0)
                    }
                    player?.play()
                } else {
                    player?.pause()
                }

                playbackState.playing = playRequest.isPlayRequested()

                if (playbackState.playing) {
                    playbackState.ready = true
                }
            }
        } else if (playbackState.playing) {
            player?.pause()
            playbackState.playing = false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindVideo()
        // bindVideo ran while attached was still false, so this call is the one that can start
        // playback.
        playbackState.attached = true
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playbackState.attached = false
        // After release, loading is false, so this updatePlayback returns at its loading check.
        releasePlayer()
        updatePlayback()
    }

    private class PlaybackState {
        var foreground: Boolean = false
        var ended: Boolean = false
        var playing: Boolean = false
        var paused: Boolean = false
        var loading: Boolean = false
        var started: Boolean = false
        var visible: Boolean = false
        var ready: Boolean = false
        var attached: Boolean = false
    }

    private class PlayRequest {

        /**
         * null means no choice has been made yet and counts as a request to play.
         */
        private var playRequested: Boolean? = null

        fun setPlayRequested(play: Boolean) {
            playRequested = play
        }

        fun isPlayRequested(): Boolean {
            return playRequested ?: true
        }
    }
}
