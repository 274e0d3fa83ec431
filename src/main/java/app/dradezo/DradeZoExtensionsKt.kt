package app.dradezo

import android.content.Context
import android.net.Uri
import b7.h2_2
import b7.l2_2
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import d8.b0_2
import d8.p0_2
import r8.o_2
import si.p_2

/**
 * Returns null when images is null or empty; otherwise keeps only images that have audio info and
 * are marked for the audio guide, so the result may still be an empty list.
 */
fun OoiDetailed.dradeZoImages(): List<Image>? {
    return images
        ?.takeIf { it.isNotEmpty() }
        ?.filter { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) }
        ?.let { p_2.U(it) }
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

fun List<Image>.loadMediaItems(context: Context, callback: ResultListener<List<h2_2>>) {
    RepositoryManager.instance(context)
        .loadAudioUrls(map { it.id })
        .async {
            deliverMediaItems(callback, this, it)
        }
}

private fun deliverMediaItems(
    callback: ResultListener<List<h2_2>>,
    images: List<Image>,
    remoteUrls: List<String>?
) {
    // If remoteUrls is not null, it must have at least as many entries as images, or get(index)
    // throws. If it is null, every item uses its image's own audio file.
    val mediaItems = images.mapIndexed { index, image ->
        h2_2.c_2()
            .d(image.id)
            .h(Uri.parse(remoteUrls?.get(index) ?: image.audioInfo.audioFile))
            .e(l2_2.b_2().k0(image.title).G())
            .g(image.texts?.long ?: image.texts?.short)
            .a()
    }
    callback.onResult(p_2.O0(mediaItems))
}

/**
 * Builds one source per media item, in the same order, all from a single factory built on
 * dataSourceFactory.
 */
fun List<h2_2>.createMediaSources(dataSourceFactory: o_2.a_2): List<b0_2> =
    mutableListOf<b0_2>().also { list ->
        p0_2.b_2(dataSourceFactory)
            .let { factory ->
                this@createMediaSources.forEach { mediaItem ->
                    factory.c(mediaItem).let { list.add(it) }
                }
            }
    }
