/*
 * Holds merge output: patches, the merged value and the winning timestamp.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode

class MergeResult<T : JsonNode>(val patches: List<SyncPatch>, val json: T?, val timestamp: String)
