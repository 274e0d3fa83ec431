package com.zendelix.showcase.offline

/**
 * What is kept offline: map areas or content (tours, points and other objects).
 */
object OfflineManager {

    enum class OfflineType {
        MAP, OOI
    }
}

/**
 * The kind of download a state reports: a state without an object id is saving a plain map area.
 */
val DownloadState.offlineType: OfflineManager.OfflineType
    get() = if (ooiId == null) OfflineManager.OfflineType.MAP else OfflineManager.OfflineType.OOI
