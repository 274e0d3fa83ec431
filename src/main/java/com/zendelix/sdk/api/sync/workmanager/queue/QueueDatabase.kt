/*
 * Declares suspending storage for one queue: JSON objects go in singly or as a list, come back as
 * QueueObject entries, and leave by string id, singly or as a list, beside keyed timestamps.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Storage of one queue's pending objects and its timestamps.
 */
internal interface QueueDatabase {
    suspend fun addObject(json: ObjectNode): Boolean

    suspend fun addObjects(jsons: List<ObjectNode>): Boolean

    suspend fun clear(): Boolean

    suspend fun getObjects(): List<QueueObject>

    suspend fun getTimestamp(key: String): String?

    suspend fun putTimestamp(key: String, value: String): Boolean

    suspend fun removeObject(id: String): Boolean

    suspend fun removeObjects(ids: List<String>): Boolean
}
