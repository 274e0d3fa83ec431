package com.zendelix.showcase.content.dradezo.player

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.lifecycle.Observer
import app.dradezo.DradeZoPreferences
import app.extensions.notificationDistanceOf
import app.extensions.toApiLocation
import app.extensions.toLocation
import app.menu.MainMenuType
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.zendelix.navigation.TTS
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import geocoding.GeoUtils
import kotlinx.coroutines.launch
import geometry.BoundingBoxConverter
import util.SingletonHolder

/**
 * A helper class that wraps [AudioPlaybackController], [DradeZoQueue] and [TTS]
 * under a single interface
 */
class DradeZoManager private constructor(context: Context) : Observer<Location>,
    DradeZoQueue.QueueListener, TTS.Listener {

    private val context = context

    private val oax = OAX(context)

    private val listeners = ArrayList<Listener>()

    private val player = AudioPlaybackController.getInstance(context)

    private val queue = DradeZoQueue.getInstance(context)

    private var active: Boolean = false

    private var currentItem: MediaItem? = null

    private var currentGuide: OoiDetailed? = null

    private val notificationHelper = DradeZoPreferences(context)

    /* We store the last query's bbox and result here, to not fetch audio guides
       for areas that we already covered. */
    private var lastBoundingBox: BoundingBox? = null
    private var audioGuides: List<OoiDetailed>? = null

    companion object : SingletonHolder<DradeZoManager, Context>(::DradeZoManager)

    init {
        queue.setListener(this)
    }

    interface Listener {
        fun onMediaItemChanged(mediaItem: MediaItem?, currentGuide: OoiDetailed?)
        fun onActiveChanged(active: Boolean)
        fun onPausedChanged(paused: Boolean)
    }

    fun addListener(listener: Listener) {
        // A listener registered twice is still notified once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener)
        }
    }

    fun isActive(): Boolean = active

    fun notifyActiveChanged() {
        listeners.forEach {
            it.onActiveChanged(active)
        }
    }

    fun notifyMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?) {
        listeners.forEach {
            it.onMediaItemChanged(mediaItem, ooiDetailed)
        }
    }

    private fun setCurrentItem(mediaItem: MediaItem?) {
        currentItem = mediaItem
        currentGuide = queue.findGuideByMediaId(currentItem?.mediaId)

        // Stored ids mirror the current item and are cleared together with it.
        notificationHelper.setCurrentPlayingOoiId(currentGuide?.id)
        notificationHelper.setCurrentPlayingMediaId(currentItem?.mediaId)
        notifyMediaItemChanged(currentItem, currentGuide)
    }

    private fun notifyPausedChanged(paused: Boolean) {
        listeners.forEach {
            it.onPausedChanged(paused)
        }
    }

    /**
     * Queue changes are forwarded so the player's items stay index-aligned with the queue.
     */
    override fun onItemsInserted(index: Int, mediaItems: List<MediaItem>) {
        player.playMediaItems(index, mediaItems)
    }

    override fun onItemsAppended(mediaItems: List<MediaItem>) {
        player.setMediaItems(mediaItems)
    }

    fun insertGuideAfterCurrent(ooiDetailed: OoiDetailed?) {
        // Ignored while inactive, so guides are only queued during playback sessions.
        if (ooiDetailed == null || !active) {
            return
        }

        queue.insertGuideAfter(ooiDetailed, currentGuide)
    }

    fun addGuide(ooiDetailed: OoiDetailed?) {
        if (ooiDetailed == null || !this.active) {
            return
        }

        queue.addGuides(listOf(ooiDetailed))
    }

    /**
     * If a player already exists, activate() does nothing, so the cleared queue is only refilled
     * by later location updates.
     */
    fun restartPlayback() {
        queue.clear()
        activate()
    }

    /**
     * Query the server for audio guides in area defined by the [currentBbox]
     *
     * @param [currentBbox] a [BoundingBox] that encloses a certain area (e.g. user location)
     *
     * @return list of [OoiDetailed] objects - starting points with audio guides
     */
    private suspend fun queryAudioGuides(currentBbox: BoundingBox): List<OoiDetailed>? {
        // Load audio guides on initial run
        if (lastBoundingBox == null) {
            // The bbox is stored before the request returns, and audioGuides is only assigned by
            // the caller in onChanged, so the two can briefly disagree.
            lastBoundingBox = currentBbox

            return oax.map().loadAudioGuides(MapQuery.builder().boundingBox(currentBbox).build()).async()
        }

        var loadNewGuides = false

        // Load new audio guides if the current bbox doesn't intersect the last bbox,
        // if the intersection is not smaller than the last area
        // or if the intersection covers 95% or less of the last area
        lastBoundingBox?.let { lastBbox ->
            val inter = lastBbox.intersect(currentBbox)
            val intersectionArea = inter?.run { GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(this)) }
            val lastArea = GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(lastBbox))

            // Reload when there is no overlap, when the overlap is at least the whole last area,
            // or when it is 95% or less of it. For example, with a last area of 100 and an overlap
            // of 97 the cached guides are kept, while an overlap of 90 triggers a reload.
            if (intersectionArea == null || intersectionArea >= lastArea || intersectionArea / lastArea <= .95)
                loadNewGuides = true
        }

        if (loadNewGuides) {
            lastBoundingBox = currentBbox

            return oax.map().loadAudioGuides(MapQuery.builder().boundingBox(currentBbox).build()).async()
        }

        // Cached result of the previous query, which stays null if that query returned null.
        return audioGuides
    }

    /**
     * Filter the guides to those within their notification distance of the location and
     * sort them by the distance from the location, nearer guides first. At the same distance
     * the guide with the bigger notification distance goes first
     *
     * @param [location] The current location
     * @param [audioGuides] The list of guides to be sorted
     *
     * @return sorted list
     */
    fun filterAndSortByDistance(location: Location, audioGuides: List<OoiDetailed>?): List<OoiDetailed>? =
        audioGuides?.run {
            // An empty input gives null rather than an empty list, so onChanged queues nothing.
            if (isEmpty()) {
                return null
            }
            // Filtering audio guides according to notification distance
            return filter { location.distanceTo(it.point.toLocation()) <= it.notificationDistanceOf() }
                // Sorting by distance, then by notification distance
                .sortedWith l2@{ firstGuide, secondGuide ->
                    val distance1 = location.distanceTo(firstGuide.point.toLocation())
                    val distance2 = location.distanceTo(secondGuide.point.toLocation())
                    return@l2 when {
                        distance1 < distance2 ->
                            -1 // The first guide is nearer than the second
                        distance1 > distance2 ->
                            1 // The second guide is nearer than the first
                        // At equal distance the guide with the larger notification distance sorts
                        // first; equal values in both keep their relative order, since sortedWith
                        // is stable.
                        firstGuide.notificationDistanceOf().let { notificationDistance ->
                            notificationDistance > secondGuide.notificationDistanceOf()
                        } -> -1
                        // same distance from location but n-distance of the first one is bigger
                        firstGuide.notificationDistanceOf() < secondGuide.notificationDistanceOf() -> 1
                        // same distance from location but n-distance of the first one is smaller
                        else -> 0
                    }
                }
        }

    private fun cancelRequests() {
        oax.cancel()
    }

    fun getMediaController(): ExoPlayer? = player.player

    /**
     * Padded bounding box around the location, used to query audio guides
     */
    fun Location.boundingBoxAround(): BoundingBox? =
        BoundingBox.builder().points(listOf(toApiLocation())).padding(5000.0).build()

    /**
     * @return the [MediaItem] that is currently set, or null
     */
    fun getCurrentItem(): MediaItem? = currentItem

    /**
     * @return the [OoiDetailed] of the current media item, or null
     */
    fun getCurrentGuide(): OoiDetailed? = currentGuide

    /**
     * Return the media item and the title of the guide at the specified index
     *
     * @return Pair of [MediaItem] and its parent [OoiDetailed] title
     */
    fun getItemWithTitle(index: Int): Pair<MediaItem, String>? {
        // -1 returns null directly; other out-of-range indices yield null through getMediaItemAt.
        if (index == -1) { return null }

        val mediaItem = queue.getMediaItemAt(index)

        return mediaItem?.let {
            val guide = queue.findGuideByMediaId(mediaItem.mediaId)

            guide?.title?.let { title -> Pair(mediaItem, title) }
        }
    }

    fun getItemTitle(index: Int): String {
        val mediaItem = queue.getMediaItemAt(index)
        val title = queue.getTitleForMediaId(mediaItem?.mediaId)

        title?.let {
            // Produces "guide title - item title"; without a guide only the item's own title is
            // used, or an empty string.
            return "$title - ${mediaItem?.mediaMetadata?.title}"
        }

        return queue.getMediaItemAt(index)?.mediaMetadata?.title?.toString() ?: ""
    }

    /**
     * Initializes the [AudioPlaybackController] and registers the
     * necessary listeners
     */
    fun activate() {
        // Only runs when no player exists, so repeated calls neither register a second listener
        // nor notify active again.
        if (player.player == null) {
            this.player.initialize(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        setCurrentItem(null)
                    } else if (playbackState == Player.STATE_READY && currentItem == null) {
                        val controller = this@DradeZoManager.player.player
                        controller?.let {
                            val i: Int = it.currentMediaItemIndex
                            setCurrentItem(queue.getMediaItemAt(i))
                        }
                    }
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    val controller = this@DradeZoManager.player.player
                    controller?.let {
                        val i: Int = it.currentMediaItemIndex
                        // The index comes from the player but the item from the queue, so this
                        // only matches while both lists are kept in the same order by the
                        // insert/append callbacks.
                        setCurrentItem(queue.getMediaItemAt(i))

                        queue.getMediaItemAt(i)?.let { item ->
                            queue.findGuideByMediaId(item.mediaId)?.let { guide ->
                                Analytics.trackObjectViewed(guide.type.mRawValue, guide.category.id, guide.id, guide.title)
                            }
                        }
                    }
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Only user-requested play/pause changes reach listeners; changes with any
                    // other reason are not reported.
                    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                        notifyPausedChanged(!playWhenReady)
                    }
                }
            }, NotificationProvider())

            this.active = true
            notifyActiveChanged()
        }
    }

    override fun onChanged(value: Location?) {
        val location = value ?: return
        val bbox = location.boundingBoxAround() ?: return

        // Each location update starts a query; addGuides skips guides already queued, so repeated
        // updates do not duplicate them.
        oax.launch {
            audioGuides = queryAudioGuides(bbox)

            // Guides in notification distance of the current location are queued,
            // sorted by distance and notification distance
            filterAndSortByDistance(location, audioGuides)?.also { guides ->
                queue.addGuides(guides)
            }
        }
    }

    /**
     * Speech pauses playback and resumes it afterwards, including when speech was interrupted.
     */
    fun onSpeechStarted() = player.pause()

    fun onSpeechCompleted() = player.resume()

    /**
     * Deactivates the playback, releases the [Player] instance and clears the queue
     */
    fun release() {
        // Listeners learn of deactivation before the current item is cleared; setCurrentItem(null)
        // also clears the stored ooi and media ids.
        this.active = false
        notifyActiveChanged()
        setCurrentItem(null)
        this.player.release()
        this.queue.clear()

        // Without this reset the next location after reactivation could reuse the stale cache
        // instead of querying.
        lastBoundingBox = null
        audioGuides = null

        cancelRequests()
    }

    private inner class NotificationProvider : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentText(player: Player): Nothing? {
            return null
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // The two flags are distinct bits, so adding them equals combining them with or.
            return PendingIntent.getActivity(context, 0, IntentFactory.createMenuItemIntent(context, MainMenuType.SEARCH),
                PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE)
        }

        override fun getCurrentContentTitle(player: Player): String {
            return this@DradeZoManager.getItemTitle(player.currentMediaItemIndex)
        }

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            return null
        }

    }

    override fun onSpeak(utteranceId: String) {
        onSpeechStarted()
    }

    override fun onSpeakCompleted(utteranceId: String, interrupted: Boolean, errorCode: Int?) {
        onSpeechCompleted()
    }

}
