package com.zendelix.sdk.api.sync.store.queue

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A FIFO queue of [FifoQueueObject]s, split into a range before and a range after
 * the last-processed object (see [Tag]).
 */
public interface SyncEngineQueueStore {

    /**
     * Add a set of objects to the FIFO queue.
     */
    public fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean

    /**
     * Remove the entire FIFO queue.
     */
    public fun clearQueue(): Boolean

    /**
     * Get objects from the FIFO queue.
     *
     * @param tag The storage range which is either before or after the last-processed object.
     */
    public fun getObjectsFromQueue(tag: Tag): List<FifoQueueObject>

    /**
     * Remove objects from the FIFO queue by key.
     *
     * @param tag The storage range which is either before or after the last-processed object.
     */
    public fun removeObjectsFromQueue(key: String, tag: Tag): Boolean

    /**
     * The Jackson name and value are the same string, so a serialized tag maps back to the same
     * range either way. Keep both in step when adding or renaming a range.
     */
    public enum class Tag(public val value: String) {

        /**
         * Range before the last-processed object.
         */
        @JsonProperty("before")
        BEFORE("before"),

        /**
         * Range after the last-processed object.
         */
        @JsonProperty("after")
        AFTER("after"),

    }

}
