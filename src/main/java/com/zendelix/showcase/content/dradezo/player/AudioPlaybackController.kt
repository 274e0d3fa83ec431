/*
 * Keeps one ExoPlayer per process together with a media session, its connector, a concatenating
 * queue and a notification manager. initialize() creates these lazily and release() tears them
 * down. Every player and queue call uses a null-safe call, so setMediaItems, playMediaItems, pause
 * and resume do nothing until initialize() has run. Media items become HTTP-backed sources through
 * the shared data source factory and are appended or inserted into the queue, the single source
 * the player is prepared with. The notification's stop button sends a start command to
 * DradeZoService and is not handled here.
 */
package com.zendelix.showcase.content.dradezo.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import app.dradezo.createMediaSources
import util.SingletonHolder

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication

import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.EventLogger

import androidx.core.app.NotificationCompat

/**
 * Class that manages the audio-player and all components around it.
 */
class AudioPlaybackController private constructor(val context: Context) {

    /**
     * Null until initialize() and again after release().
     */
    var player: ExoPlayer? = null

    var mediaSession: MediaSessionCompat? = null

    var mediaSessionConnector: MediaSessionConnector? = null
    var queueManager: ConcatenatingMediaSource? = null
    var notificationManager: PlayerNotificationManager? = null

    /**
     * Built once in init with the user agent from OAX and passed to createMediaSources for every
     * batch of items.
     */
    private val dataSourceFactory: DefaultHttpDataSource.Factory
    val audioAttributes: AudioAttributes

    /**
     * The constructor is private, so instances are created only through this lambda.
     */
    companion object : SingletonHolder<AudioPlaybackController, Context>(
        ({ context -> AudioPlaybackController(context) })
    )

    init {
        dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(OAX(context).userAgent)
        // Passed to the player in initialize() together with true, so the player handles audio
        // focus using these attributes.
        audioAttributes = AudioAttributes.Builder()
            .setContentType(2)
            .setUsage(1)
            .build()
    }

    /**
     * Appends the items to the end of the queue, sets the whole queue as the player's source,
     * requests playback and prepares. Before initialize() the queue is null, so the sources are
     * built but nothing else happens.
     */
    fun setMediaItems(mediaItems: kotlin.collections.List<MediaItem>) {
        val source = mediaItems.createMediaSources(dataSourceFactory)
        queueManager?.addMediaSources(source)

        queueManager?.let { queue ->
            player?.setMediaSource(queue)
            // Setting playWhenReady before prepare() lets playback start as soon as the first
            // source is ready.
            player?.setPlayWhenReady(true)
            player?.prepare()
        }
    }

    /**
     * @param index  der index des momentan zu spielenden elements.
     */
    fun playMediaItems(index: Int, mediaItems: kotlin.collections.List<MediaItem>) {
        // If the player has ended or is paused, the new sources are queued and playback starts
        // at the given index once they are added; otherwise they are only queued.
        val insertAt = index.coerceIn(0, queueManager?.size ?: 0)
        // insertAt keeps the position inside the queue: with 3 items queued, index 5 gives 3
        // (append) and -1 gives 0. The overload with a handler and callback is used so the seek
        // runs only after the sources are added.
        if (player?.playbackState == 4 || player?.isPlaying == false) {
            queueManager?.addMediaSources(
                insertAt,
                mediaItems.createMediaSources(dataSourceFactory),
                Handler(Looper.getMainLooper()),
                Runnable {
                    // Runs on the main looper after the queue has added the new sources, so the
                    // target window exists in the timeline.
                    seekAndPlayItem(index)
                })
        } else {
            // While playing, the items are only inserted and the current item keeps playing.
            queueManager?.addMediaSources(insertAt, mediaItems.createMediaSources(dataSourceFactory))
        }
    }

    /**
     * Jumps to the window at index and starts playback. Any exception is printed and swallowed so
     * the queue callback cannot crash.
     */
    private fun seekAndPlayItem(index: Int) {
        try {
            player?.seekTo(index, -9223372036854775807L)
            player?.play()
        }
        catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Builds the manager only once, and later calls keep the first adapter. The adapter must be
     * non-null, or the !! throws. The player and session token are read only at build time, so
     * call this after initialize() has created them.
     */
    fun initNotificationManager(descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter?) {
        if (notificationManager == null) {
            notificationManager = PlayerNotificationManager.Builder(
                context,
                48563,
                context.getString(R.string.notification_channel_dradezo_id)
            )
                .setMediaDescriptionAdapter(descriptionAdapter!!)
                .setCustomActionReceiver(NotificationListener())
                .build()
                .apply {
                    // Hides the previous, rewind, fast-forward and next buttons, while the custom
                    // stop action from NotificationListener stays.
                    setUsePreviousAction(false)
                    setUseRewindAction(false)
                    setUseFastForwardAction(false)
                    setUseNextAction(false)
                    setPlayer(this@AudioPlaybackController.player)
                    setSmallIcon(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_headphones_black_16dp)
                    // Linking the session token ties the notification to this media session.
                    mediaSession?.let { mediaSession ->
                        setMediaSessionToken(mediaSession.sessionToken)
                    }
                }
        }
    }

    /**
     * Initialisiert alle erforderlichen objekte.
     */
    fun initialize(
        playerEventListener: Player.Listener?,
        descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter?
    ) {
        // Fetched before the null checks because the queue navigator built below uses it for item
        // titles.
        val dradeZoManager = DradeZoManager.getInstance(context)

        // Everything below is built only on the first call or after release(). Later calls reuse
        // the existing objects and do not add their listener.
        if (player == null) {
            player = ExoPlayer.Builder(context).build().apply {
                setAudioAttributes(this@AudioPlaybackController.audioAttributes, true)
                // Pauses playback when the audio output becomes noisy, for example when headphones
                // are unplugged.
                setHandleAudioBecomingNoisy(true)

                playerEventListener?.let { playerEventListener ->
                    addListener(playerEventListener)
                }
            }

            // The session is created only together with a new player, so the connector is wired to
            // the player built just above.
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(context, context.packageName)

                if (mediaSessionConnector == null) {

                    mediaSessionConnector = MediaSessionConnector(mediaSession!!).apply {
                        setPlayer(this@AudioPlaybackController.player)
                        // The session queue takes each window's title from
                        // MediaDescriptionProvider.
                        setQueueNavigator(
                            MediaDescriptionProvider(
                                mediaSession!!,
                                dradeZoManager
                            )
                        )
                        mediaSession?.setActive(true)
                    }
                }
            }

            // Starts empty, and setMediaItems or playMediaItems fill it.
            if (queueManager == null) {
                queueManager = ConcatenatingMediaSource()
            }
        }

        // Runs on every call, but initNotificationManager does nothing once a manager exists.
        descriptionAdapter?.let { initNotificationManager(it) }

        // With audio debugging on, an EventLogger is added on each call of initialize(), not only
        // when the player is first built.
        OAApplication.getAppServices(context)?.let { developerSettings ->
            if (developerSettings.isAudioDebugging()) {
                player?.addAnalyticsListener(
                    EventLogger()
                )
            }
        }
    }

    /**
     * pause and resume only toggle playWhenReady, so the queue and position stay as they are.
     */
    fun pause() {
        player?.setPlayWhenReady(false)
    }

    fun resume() {
        player?.setPlayWhenReady(true)
    }

    /**
     * Tears down the session, notification, player and queue in that order and nulls each field,
     * so the next initialize() builds everything anew. The notification is detached before the
     * player is released.
     */
    fun release() {
        mediaSession?.let { mediaSession ->
            mediaSession.setActive(false)
            mediaSession.release()
        }
        mediaSession = null
        mediaSessionConnector = null

        notificationManager?.setPlayer(null)
        notificationManager = null

        player?.release()
        player = null

        queueManager?.clear()
        queueManager = null
    }

    /**
     * windowIndex is the position in the player's timeline, which is the concatenated queue, and
     * is passed straight to getItemTitle.
     */
    internal class MediaDescriptionProvider(
        mediaSessionCompat: MediaSessionCompat,
        private val dradeZoManager: DradeZoManager
    ) : TimelineQueueNavigator(mediaSessionCompat) {

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder()
                .setTitle(dradeZoManager.getItemTitle(windowIndex))
                .build()
        }
    }

    /**
     * Adds one custom stop button whose PendingIntent starts DradeZoService with the stop action.
     */
    internal inner class NotificationListener : PlayerNotificationManager.CustomActionReceiver {
        override fun createCustomActions(context: Context, instanceId: Int): MutableMap<String, NotificationCompat.Action> {
            val customActions = HashMap<String, NotificationCompat.Action>()
            // The key must equal the action string returned by getCustomActions() below.
            customActions["action_audio_guide_stop"] =
                DradeZoService.createStopAction(context, R.drawable.ic_notification_small_media_stop, context.getString(R.string.stop))
            return customActions
        }

        override fun getCustomActions(player: Player): MutableList<String> {
            val commands = mutableListOf<String>()
            // Returned on each notification update, so the stop button is shown in every player
            // state.
            commands.add("action_audio_guide_stop")
            return commands
        }

        /**
         * Left empty. The stop PendingIntent targets DradeZoService, whose onStartCommand
         * handles the stop.
         */
        override fun onCustomAction(player: Player, action: String, intent: Intent) {
        }
    }
}
