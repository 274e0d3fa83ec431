/*
 * Extension helpers for the audio guide. They pick out an OOI's images that have audio info and
 * the IS_FOR_DRADEZO relation, tell which OOI types are supported, and turn such images into
 * ExoPlayer media. loadMediaItems asks RepositoryManager for audio URLs by image id. When the
 * async result arrives, deliverMediaItems builds one MediaItem per image, and createMediaSources
 * then wraps those items as progressive media sources.
 */
package app.dradezo

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Returns null when images is null or empty. Otherwise it returns the matching images with
 * duplicates removed by Image equality, and that list can be empty when nothing matches.
 */
fun OoiDetailed.dradeZoImages(): List<Image>? {
    return images
        ?.takeIf { it.isNotEmpty() }
        ?.filter { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) }
        ?.let { it.distinct() }
}

/**
 * Uses the same test as dradeZoImages, but stops at the first match; false when images is null
 * or empty.
 */
fun OoiDetailed.hasDradeZoImages(): Boolean {
    return images
        ?.takeIf { it.isNotEmpty() }
        ?.firstOrNull { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) } != null
}

/**
 * True for exactly five types: gastronomy, POI, lodging, facility and hut. Every other type gives
 * false.
 */
fun OoiSnippet.isSupportedOoiType(): Boolean {
    return when (type) {
        OoiType.GASTRONOMY,
        OoiType.POI,
        OoiType.LODGING,
        OoiType.FACILITY,
        OoiType.HUT -> true
        else -> false
    }
}

/**
 * Ids are requested in list order, and deliverMediaItems pairs the returned URLs with images by
 * index.
 */
fun List<Image>.loadMediaItems(context: Context, callback: ResultListener<List<MediaItem>>) {
    RepositoryManager.instance(context)
        .loadAudioUrls(map { it.id })
        .async {
            deliverMediaItems(callback, this, it)
        }
}

private fun deliverMediaItems(
    callback: ResultListener<List<MediaItem>>,
    images: List<Image>,
    remoteUrls: List<String>?
) {
    // When remoteUrls is non-null, it must have at least as many entries as images, in the same
    // order: image 0 gets URL 0, image 1 gets URL 1, and so on. When it is null, each item falls
    // back to its image's audioFile. The tag is the long text, else the short text, else null.
    val mediaItems = images.mapIndexed { index, image ->
        MediaItem.Builder()
            .setMediaId(image.id)
            .setUri(Uri.parse(remoteUrls?.get(index) ?: image.audioInfo.audioFile))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(image.title).build())
            .setTag(image.texts?.long ?: image.texts?.short)
            .build()
    }
    callback.onResult(mediaItems.toMutableList())
}

/**
 * One ProgressiveMediaSource factory is built and reused for every item, so the result has the
 * same length and order as the input list.
 */
fun List<MediaItem>.createMediaSources(dataSourceFactory: DataSource.Factory): List<MediaSource> =
    mutableListOf<MediaSource>().also { list ->
        ProgressiveMediaSource.Factory(dataSourceFactory)
            .let { factory ->
                this@createMediaSources.forEach { mediaItem ->
                    factory.createMediaSource(mediaItem).let { list.add(it) }
                }
            }
    }
