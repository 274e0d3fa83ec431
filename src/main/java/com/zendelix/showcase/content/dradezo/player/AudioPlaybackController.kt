package com.zendelix.showcase.content.dradezo.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import app.dradezo.createMediaSources
import util.SingletonHolder

import b7.b0_2
import b7.b3_2
import b7.h2_2

import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication

import d7.e_2

import d8.j_2

import l0.l_2

import q8.k_2

import r8.x_2

/**
 * Class that manages the audio-player and all components around it.
 */
class AudioPlaybackController private constructor(val context: Context) {

    var player: b0_2? = null

    var mediaSession: MediaSessionCompat? = null

    var mediaSessionConnector: h7.a_2? = null
    var queueManager: j_2? = null
    var notificationManager: k_2? = null

    private val dataSourceFactory: x_2.b_2
    val audioAttributes: e_2

    companion object : SingletonHolder<AudioPlaybackController, Context>(
        ({ context -> AudioPlaybackController(context) })
    )

    /**
     * The user agent from OAX goes on the data source factory used for every media item.
     */
    init {
        dataSourceFactory = x_2.b_2().d(OAX.userAgent(context))
        audioAttributes = e_2.d_2()
            .c(2)
            .f(1)
            .a()
    }

    /**
     * Does nothing until initialize has created a queueManager, and again after release.
     */
    fun setMediaItems(mediaItems: kotlin.collections.List<h2_2>) {
        val source = mediaItems.createMediaSources(dataSourceFactory)
        queueManager?.N(source)

        queueManager?.let { queue ->
            player?.Q(queue)
            player?.u(true)
            player?.e()
        }
    }

    /**
     * @param index  der index des momentan zu spielenden elements.
     */
    fun playMediaItems(index: Int, mediaItems: kotlin.collections.List<h2_2>) {
        // If the player has ended or is paused, the new sources are queued and playback starts
        // at the given index once they are added; otherwise they are only queued.
        if (player?.c() == 4 || player?.isPlaying == false) {
            // A null player fails both checks, so the else branch runs and playback is not
            // started.
            queueManager?.O(
                mediaItems.createMediaSources(dataSourceFactory),
                Handler(Looper.getMainLooper()),
                Runnable {
                    seekAndPlayItem(index)
                })
        } else {
            queueManager?.N(mediaItems.createMediaSources(dataSourceFactory))
        }
    }

    private fun seekAndPlayItem(index: Int) {
        // Any exception is printed and swallowed, so a failed seek leaves playback as it was.
        try {
            player?.F(index, -9223372036854775807L)
            player?.g()
        }
        catch (e: Exception) { e.printStackTrace() }
    }

    fun initNotificationManager(descriptionAdapter: k_2.e_2?) {
        // Created only once. Calls with another adapter are ignored until release clears it.
        if (notificationManager == null) {
            notificationManager = k_2.c_2(
                context,
                48563,
                context.getString(R.string.notification_channel_dradezo_id)
            )
                .c(descriptionAdapter)
                .b(NotificationListener())
                .a()
                .apply {
                    x(false)
                    y(false)
                    v(false)
                    w(false)
                    // Receives whatever player exists now. initialize creates the player before
                    // calling this, so that order must stay.
                    t(this@AudioPlaybackController.player)
                    u(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_headphones_black_16dp)
                    mediaSession?.let { mediaSession ->
                        s(mediaSession.d())
                    }
                }
        }
    }

    /**
     * Initialisiert alle erforderlichen objekte.
     */
    fun initialize(
        playerEventListener: b3_2.d_2?,
        descriptionAdapter: k_2.e_2?
    ) {
        val dradeZoManager = DradeZoManager.getInstance(context)

        // Session, connector and queue are only built together with a new player. If a player
        // already exists, playerEventListener is not registered again.
        if (player == null) {
            player = b0_2.b_2(context).f().apply {
                a(this@AudioPlaybackController.audioAttributes, true)
                x(true)

                playerEventListener?.let { playerEventListener ->
                    p(playerEventListener)
                }
            }

            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(context, context.packageName)

                if (mediaSessionConnector == null) {

                    // mediaSession was assigned just above.
                    mediaSessionConnector = h7.a_2(mediaSession!!).apply {
                        J(this@AudioPlaybackController.player)
                        K(
                            MediaDescriptionProvider(
                                mediaSession!!,
                                dradeZoManager
                            )
                        )
                        mediaSession?.h(true)
                    }
                }
            }

            if (queueManager == null) {
                queueManager = j_2()
            }
        }

        descriptionAdapter?.let { initNotificationManager(it) }

        OAApplication.getAppServices(context)?.let { developerSettings ->
            if (developerSettings.isAudioDebugging()) {
                player?.b(
                    t8.l_2(null)
                )
            }
        }
    }

    fun pause() {
        player?.u(false)
    }

    fun resume() {
        player?.u(true)
    }

    /**
     * Order matters: the session is shut down and the player handed to the notification manager is
     * replaced with null before the player itself is released.
     */
    fun release() {
        mediaSession?.let { mediaSession ->
            mediaSession.h(false)
            mediaSession.g()
        }
        // Every field is nulled so the next initialize rebuilds everything.
        mediaSession = null
        mediaSessionConnector = null

        notificationManager?.t(null)
        notificationManager = null

        player?.release()
        player = null

        queueManager?.R()
        queueManager = null
    }

    internal class MediaDescriptionProvider(
        mediaSessionCompat: MediaSessionCompat,
        private val dradeZoManager: DradeZoManager
    ) : h7.b_2(mediaSessionCompat) {

        /**
         * windowIndex is passed straight to getItemTitle, so titles follow queue order.
         */
        override fun i(player: b3_2, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.d_2()
                .i(dradeZoManager.getItemTitle(windowIndex))
                .a()
        }
    }

    internal inner class NotificationListener : k_2.d_2 {
        override fun a(context: Context, instanceId: Int): MutableMap<String, l_2.a_2> {
            val customActions = HashMap<String, l_2.a_2>()
            // The key must equal the action string returned by b() below.
            customActions["action_audio_guide_stop"] =
                DradeZoService.createStopAction(context, R.drawable.ic_notification_small_media_stop, context.getString(R.string.stop))
            return customActions
        }

        override fun b(player: b3_2): MutableList<String> {
            val commands = mutableListOf<String>()
            commands.add("action_audio_guide_stop")
            return commands
        }

        /**
         * Left empty. The stop PendingIntent targets DradeZoService, whose onStartCommand
         * handles the stop.
         */
        override fun c(player: b3_2, action: String, intent: Intent) {
        }
    }
}
