/*
 * Pairs a JSON object with the timestamp string it carries.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.node.ObjectNode

class JsonWithTimestamp(
    val json: ObjectNode,
    val timestamp: String,
)
