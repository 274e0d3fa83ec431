package com.zendelix.showcase.content.dradezo.player

import android.content.Context
import app.dradezo.dradeZoImages
import app.dradezo.loadMediaItems
import com.google.android.exoplayer2.MediaItem
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import util.SingletonHolder
import java.util.LinkedList

/**
 * This class is responsible for holding the list of audio guides to play and
 * provide them in correct (location-based) order
 */
class DradeZoQueue private constructor(context: Context) {

    private val guides = LinkedList<OoiDetailed>()

    private val mediaItems = LinkedList<MediaItem>()

    private val context: Context = context

    private var listener: QueueListener? = null

    companion object : SingletonHolder<DradeZoQueue, Context>(::DradeZoQueue)

    interface QueueListener {
        fun onItemsInserted(index: Int, mediaItems: List<MediaItem>)

        fun onItemsAppended(mediaItems: List<MediaItem>)
    }

    fun setListener(listener: QueueListener) {
        this.listener = listener
    }

    fun addGuides(ooiDetailedList: List<OoiDetailed>?) {
        if (ooiDetailedList == null || ooiDetailedList.isEmpty()) { return }

        val set = ArrayList<OoiDetailed>()

        // Guides already queued are skipped using equals, and only new guides are tracked.
        ooiDetailedList.forEach { guide ->
            if (!guides.contains(guide)) {
                set.add(guide)
                Analytics.trackObjectSelected(guide.type.mRawValue, guide.category.id, guide.id, guide.title)
            }
        }

        if (set.isNotEmpty()) {
            synchronized(guides) {
                guides.addAll(set)

                loadImagesForGuides(set)
            }
        }
    }

    fun loadImagesForGuides(ooiDetailedList: List<OoiDetailed>) {
        val mediaUriList = mutableListOf<List<Image>>()

        ooiDetailedList.forEach { guide ->
            guide.dradeZoImages()?.let(mediaUriList::add)
        }

        mediaUriList.flatten().loadMediaItems(context) { mediaItemList ->
            if (mediaItemList.isEmpty()) { return@loadMediaItems }

            // Append the media items to the end of the queue and notify the listener
            synchronized(mediaItems) {
                val startIndex = mediaItems.size

                mediaItems.addAll(mediaItemList)

                // A first batch into an empty list is appended; later batches are inserted at the
                // old end, e.g. with 3 items present, 2 new ones go in at index 3.
                if (mediaItems.isNotEmpty() && startIndex == 0) {
                    listener?.onItemsAppended(mediaItemList)
                } else {
                    listener?.onItemsInserted(startIndex, mediaItemList)
                }
            }
        }
    }

    fun insertGuideAt(ooiDetailed: OoiDetailed?, indexOfCurrent: Int, indexOfMedia: Int) {
        if (ooiDetailed == null) { return }

        synchronized(guides) {
            // The guide goes in at the given guide index and its items at the given media index;
            // guides and items from there on shift back by one and by the new items' count.
            guides.add(indexOfCurrent, ooiDetailed)

            ooiDetailed.dradeZoImages()?.let {
                it.loadMediaItems(context) { newItems ->
                    // Insert the media items at the given position and notify the listener
                    mediaItems.addAll(indexOfMedia, newItems)

                    listener?.onItemsInserted(indexOfMedia, newItems)
                }
            }
        }
    }

    fun insertGuideAfter(ooiDetailed: OoiDetailed?, currentPlaying: OoiDetailed?) {
        if (ooiDetailed == null) { return }

        val images = ooiDetailed.dradeZoImages()

        if (images == null || images.isEmpty()) { return }

        // Right after the current guide and its last item; a current guide not queued (-1) puts it first.
        val indexOfCurrent: Int = if (currentPlaying != null) {
            guides.indexOf(currentPlaying) + 1 } else {
                0
            }

        var indexOfMedia: Int = 0

        if (currentPlaying == null) {
            insertGuideAt(ooiDetailed, indexOfCurrent, indexOfMedia)
        } else {
            currentPlaying.dradeZoImages()?.let {
                it.loadMediaItems(context) { list ->
                    val lastMediaItem = list.lastOrNull()
                    indexOfMedia = if (lastMediaItem != null) mediaItems.indexOf(lastMediaItem) + 1 else 0

                    insertGuideAt(ooiDetailed, indexOfCurrent, indexOfMedia)
                }
            }
        }
    }

    fun clear() {
        // The two lists are cleared under separate locks, one after the other.
        synchronized(mediaItems) {
            mediaItems.clear()
        }
        synchronized(guides) {
            guides.clear()
        }
    }

    fun getMediaItemAt(indexInList: Int): MediaItem? =
        if (mediaItems.isNotEmpty() && indexInList < mediaItems.size && indexInList >= 0) {
            mediaItems[indexInList] } else {
                null
            }

    /**
     * Find the guide by MediaItem's media id
     *
     * @param [mediaId] media id/tag of MediaItem
     */
    fun findGuideByMediaId(mediaId: String?): OoiDetailed? {
        // A guide matches when one of its image ids equals the media id; the first matching guide
        // in queue order wins.
        if (mediaId.isNullOrEmpty() || !guides.isNotEmpty()) { return null }

        guides.forEach {
            it.images.forEach { image ->
                if (image.id == mediaId) {
                    return it
                }
            }
        }

        return null
    }

    fun getTitleForMediaId(mediaId: String?): String? = findGuideByMediaId(mediaId)?.title
}
