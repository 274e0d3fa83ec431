package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.objects.offlinemap.OfflineMap

/**
 * Reads the answer of one offline maps request, a JSON array of [OfflineMap]s. The maps of all
 * requests of a load end up in one list.
 */
internal class LoadOfflineMapsResult : TypeReference<List<OfflineMap>>()
