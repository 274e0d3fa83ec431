package com.zendelix.sdk.api.sync.store.queue

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The whole FIFO queue, stored as one JSON string.
 */
class FifoQueue @JsonCreator constructor(
    @JsonProperty("objects") objects: List<FifoQueueObject>?,
) {
    @JsonProperty("objects")
    val objects: MutableList<FifoQueueObject> = objects.orEmpty().toMutableList()
}
