package com.zendelix.showcase.offline

import android.content.Context
import app.offline.MapSelector
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

/**
 * Keeps the offline maps of the device in step with the user.
 */
object OfflineMapsManager {

    /**
     * Brings the offline maps up to date for the user's pro level. When the level changed, the
     * offline maps are synced with the server, since the maps granted to the user may differ.
     * [onUpdated] runs on the main thread once that sync ended without error, and right away when
     * the level is unchanged. It does not run when the repositories could not be initialized or the
     * sync failed, so the caller sees the changed level again later.
     */
    @JvmStatic
    fun updateMaps(context: Context, mapSelector: MapSelector, lastKnownProLevel: Int, currentProLevel: Int, onUpdated: () -> Unit) {
        if (lastKnownProLevel == currentProLevel) {
            onUpdated()
            return
        }

        val oax = OAX(context)
        val repositoryManager = RepositoryManager.instance(context)
        repositoryManager.waitFullyInitialized { isFullyInitialized ->
            if (isFullyInitialized != true) {
                return@waitFullyInitialized
            }
            oax.util().block {
                repositoryManager.offlineMaps.sync(SyncTrigger.AUTOMATIC, true) == null
            }.async { synced ->
                if (synced == true) {
                    onUpdated()
                }
            }
        }
    }

    /**
     * Deletes the offline maps with the given ids, with the objects saved along with them.
     */
    @JvmStatic
    fun delete(context: Context?, offlineMapIds: List<String>) {
        context ?: return
        RepositoryManager.instance(context).offlineMaps.deleteByIds(offlineMapIds)?.async(null as ResultListener<List<String>?>?)
    }
}
