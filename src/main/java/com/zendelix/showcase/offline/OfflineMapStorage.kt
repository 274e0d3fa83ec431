package com.zendelix.showcase.offline

import android.content.Context
import app.livedata.OfflineMapsLiveData
import app.snippet.Logger2
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The map data of the offline maps kept on this device: the map renderer's offline regions, each
 * tagged with its offline map in the region metadata ("offline_map", see [OfflineRegionUtils]).
 */
object OfflineMapStorage {

    private const val TAG = "OfflineMapStorage"

    /**
     * Removes the map data of [offlineMap] from this device. The offline map itself stays in the
     * user's repository, so it can be saved again. The offline maps are reloaded afterwards.
     */
    @JvmStatic
    fun delete(context: Context, offlineMap: OfflineMap?) {
        val offlineMapId = offlineMap?.id ?: return
        deleteRegions(context, offlineMapId)
        OfflineMapsLiveData.fromContext(context)?.reloadSource()
    }

    /**
     * Deletes every offline region saved for the offline map with [offlineMapId], except the one
     * with [keepRegionId], and waits for it.
     * Returns false when the regions could not be listed or one could not be deleted.
     */
    @JvmStatic
    fun deleteRegions(context: Context, offlineMapId: String, keepRegionId: Long? = null): Boolean {
        val regions = listRegions(context) ?: return false
        var deleted = true
        regions.filter { offlineMapIdOf(it) == offlineMapId && it.id != keepRegionId }.forEach { region ->
            val latch = CountDownLatch(1)
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    latch.countDown()
                }

                override fun onError(error: String) {
                    Logger2.error(TAG, "Could not delete offline region ${region.id}: $error")
                    deleted = false
                    latch.countDown()
                }
            })
            await(latch)
        }
        return deleted
    }

    /**
     * Deletes the offline region with [regionId] and waits for it.
     */
    @JvmStatic
    fun deleteRegion(context: Context, regionId: Long) {
        listRegions(context)?.firstOrNull { it.id == regionId }?.let { region ->
            val latch = CountDownLatch(1)
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    latch.countDown()
                }

                override fun onError(error: String) {
                    Logger2.error(TAG, "Could not delete offline region $regionId: $error")
                    latch.countDown()
                }
            })
            await(latch)
        }
    }

    /**
     * The offline regions on this device, or null when the map renderer could not list them.
     */
    private fun listRegions(context: Context): Array<OfflineRegion>? {
        var result: Array<OfflineRegion>? = null
        val latch = CountDownLatch(1)
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                result = offlineRegions ?: emptyArray()
                latch.countDown()
            }

            override fun onError(error: String) {
                Logger2.error(TAG, "Could not list offline regions: $error")
                latch.countDown()
            }
        })
        await(latch)
        return result
    }

    private fun offlineMapIdOf(region: OfflineRegion): String? =
            OfflineRegionUtils.metadataJson(region)?.path("offline_map")?.path("id")?.textValue()

    private fun await(latch: CountDownLatch) {
        try {
            latch.await(20, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
