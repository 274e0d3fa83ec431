package com.zendelix.sdk.api.sync.store.queue

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * One queued operation: the key names the operation for the repository's handleQueue.
 */
class FifoQueueObject @JsonCreator constructor(
    @JsonProperty("key") val key: String,
    @JsonProperty("tag") val tag: SyncEngineQueueStore.Tag,
    @JsonProperty("json") val json: ObjectNode?,
)
