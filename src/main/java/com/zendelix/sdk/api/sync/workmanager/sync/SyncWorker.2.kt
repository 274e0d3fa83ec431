package com.zendelix.sdk.api.sync.workmanager.sync

import androidx.work.Data
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.engine.SyncError

fun Data.getSyncError(key: String): SyncError? {
    return SyncError.from(getString(key))
}

/**
 * Keys are "<prefix>_<identifier>". Keys whose suffix is not a known Repository.Type identifier
 * are dropped, so the map holds only recognised types.
 */
fun Data.getRepositoryResults(
    keyPrefix: String
): Map<Repository.Type, SyncError?> {
    return keyValueMap.keys
        .filter { it.startsWith("${keyPrefix}_") }
        .mapNotNull {
            val type = Repository.Type.fromIdentifier(
                it.replace(
                    "${keyPrefix}_",
                    ""
                )
            ) ?: return@mapNotNull null
            val error = SyncError.from(getString(it))
            type to error
        }
        .toMap()
}

/**
 * Returns null when the key is absent. Unknown identifiers in the comma-joined list are skipped
 * rather than failing the whole read.
 */
fun Data.getRepositoryTypes(key: String): List<Repository.Type>? {
    return getString(key)
        ?.split(",")
        ?.mapNotNull { Repository.Type.fromIdentifier(it) }
}

fun Data.Builder.putSyncError(key: String, syncError: SyncError?): Data.Builder {
    return putString(key, syncError?.rawValue())
}

fun Data.Builder.putRepositoryTypes(key: String, types: List<Repository.Type>): Data.Builder {
    return putString(key, types.joinToString(",") { it.mIdentifier })
}

fun Data.Builder.putRepositoryResults(
    keyPrefix: String,
    errors: Map<Repository.Type, SyncError?>,
): Data.Builder {
    // Writes one key per type in the layout getRepositoryResults reads back. A null error is
    // stored as a null string.
    errors.forEach { (type, error) ->
        putString(
            "${keyPrefix}_${type.mIdentifier}", error?.rawValue()
        )
    }

    return this
}
