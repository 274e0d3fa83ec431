package com.zendelix.showcase.offline

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException

/**
 * Helpers for the map renderer's offline regions: the app's metadata stored with each region and
 * the ids of regions whose offline map is gone.
 */
object OfflineRegionUtils {

    private const val PREFS = "offline_regions"
    private const val KEY_STALE_REGION_IDS = "stale_region_ids"

    /**
     * The region's metadata as JSON (e.g. "offline_map" and "sources_regex"), or null when the
     * region has none or it is not JSON.
     */
    @JvmStatic
    fun metadataJson(offlineRegion: OfflineRegion): JsonNode? {
        val metadata = offlineRegion.metadata
        if (metadata == null || metadata.isEmpty()) {
            return null
        }
        return try {
            ObjectMappers.getSharedMapper().readTree(metadata)
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Stores the ids of the regions whose offline map no longer exists, replacing the earlier list.
     */
    @JvmStatic
    fun storeStaleRegionIds(context: Context, staleRegionIds: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(KEY_STALE_REGION_IDS, staleRegionIds.toSet())
                .apply()
    }
}
