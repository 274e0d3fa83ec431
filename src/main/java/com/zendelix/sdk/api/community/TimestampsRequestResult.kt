package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ResponseContentAnswer
import com.zendelix.sdk.objects.IdObject

/**
 * Reads the answer of one timestamps request: its "contents" are the [IdObject]s (id and
 * timestamp) of the requested ids, and reported "errors" make the request fail.
 */
internal class TimestampsRequestResult : TypeReference<ResponseContentAnswer<IdObject>>()
