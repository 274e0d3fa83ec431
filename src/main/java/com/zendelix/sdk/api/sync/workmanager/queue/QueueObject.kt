/*
 * Pairs a queue entry's id with its JSON payload.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import com.fasterxml.jackson.databind.node.ObjectNode

internal class QueueObject(
    val id: String,
    val json: ObjectNode,
)
