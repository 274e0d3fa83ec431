package com.zendelix.showcase.offline

import android.app.Application
import android.content.Intent
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.showcase.IntentFactory
import geometry.BoundingBoxConverter

/**
 * Opens an offline map: the map screen shows the map's area with the base map and style it was
 * saved with.
 */
object OfflineMapOpener {

    /**
     * Does nothing for a map without bounding boxes or map configuration.
     */
    @JvmStatic
    fun open(application: Application, offlineMap: OfflineMap?) {
        val mapConfig = offlineMap?.mapConfig ?: return
        val bounds = BoundingBoxConverter.toLatLngBounds(offlineMap.boundingBoxes.orEmpty()) ?: return
        // Started from the application, outside of an activity, so the screen needs a new task.
        application.startActivity(
                IntentFactory.createShowMapIntent(application, bounds, mapConfig.name, mapConfig.style)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
