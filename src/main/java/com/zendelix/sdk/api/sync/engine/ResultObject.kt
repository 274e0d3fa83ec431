/*
 * Bundles an object's id, full JSON, snippet JSON and a timestamp.
 */
package com.zendelix.sdk.api.sync.engine

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.utils.TimestampUtils

import java.util.concurrent.TimeUnit

public class ResultObject(public val id: String, public val json: ObjectNode, public val snippetJson: ObjectNode, timestamp: String?) {
    /**
     * A null timestamp falls back to iso8601Timestamp called with 1000 milliseconds.
     */
    public val timestamp: String = timestamp ?: TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1))
}
