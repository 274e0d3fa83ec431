/*
 * Translates a repository query into a store query over the stored JSON documents. Sync states,
 * excluded ids, parent id, tour labels, title text, categories, bounding box and sort order each
 * become a property filter or an ordering on the builder. The filters are first gathered in one
 * map per kind, then handed to the builder with count and start index, so each kind is set once.
 */
package com.zendelix.sdk.api.sync

import androidx.core.util.Pair
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject

/**
 * Turns a [RepositoryQuery] into the store query over the stored documents.
 */
internal object QueryConverter {

    /**
     * Sort fields that order by the entry of the same name under json.meta.timestamp.
     */
    private val TIMESTAMP_SORTS = setOf(
        FilterSettingGenerator.SORTED_BY_VALUE_CREATED_AT,
        FilterSettingGenerator.SORTED_BY_VALUE_LAST_MODIFIED_AT,
        FilterSettingGenerator.SORTED_BY_VALUE_FIRST_PUBLISHED_AT,
    )

    fun asObjectStoreQuery(query: RepositoryQuery?): SyncEngineObjectStoreQuery {
        val builder = SyncEngineObjectStoreQuery.builder()
        // No query yields a store query with no filters, count or start index set.
        if (query == null) {
            return builder.build()
        }

        val anyOf = mutableMapOf<String, Set<String>>()
        val noneOf = mutableMapOf<String, Set<String>>()
        val equal = mutableMapOf<String, String>()
        val containedIn = mutableMapOf<String, Pair<String?, Set<String>?>>()
        val notContainedIn = mutableMapOf<String, Pair<String?, Set<String>?>>()

        // States are matched on their raw values; deleted objects are let in only when DELETED is
        // one of the requested states.
        query.mSyncStates?.let { states ->
            anyOf["state"] = states.map { it.rawValue }.toSet()
            builder.allowDeletedObjects(states.contains(SyncObject.State.DELETED))
        }
        // An empty exclusion set is ignored. Each id is checked against both the local and the
        // backend id, so it excludes an object whichever kind of id it is.
        query.mExcludeIds?.takeIf { it.isNotEmpty() }?.let { ids ->
            noneOf["localId"] = ids
            noneOf["backendId"] = ids
        }
        query.mParentId?.let { equal["parentId"] = it }
        // Only tour queries have label filters: required labels must be in json.labels, and
        // forbidden ones must not be.
        if (query is ToursRepositoryQuery) {
            query.requiredLabels.takeIf { it.isNotEmpty() }?.let { labels ->
                containedIn["json.labels"] = Pair(null, labels.map { it.mRawValue }.toSet())
            }
            query.forbiddenLabels.takeIf { it.isNotEmpty() }?.let { labels ->
                notContainedIn["json.labels"] = Pair(null, labels.map { it.mRawValue }.toSet())
            }
        }

        // Title search trims and lowercases the text and escapes it, so regex characters match
        // literally; blank text adds no filter.
        query.mFilterQuery?.let { filter ->
            filter.query?.takeIf { it.isNotBlank() }?.let { text ->
                builder.regexProperties(mapOf("json.title" to Pair(null, Regex.escape(text.trim().lowercase()))))
            }
            filter.categories?.takeIf { it.isNotEmpty() }?.let { anyOf["json.category.id"] = it }
            // A point must lie inside the box, and a bbox must intersect it.
            filter.boundingBox?.let { box ->
                builder.containedInBoundingBoxProperties(mapOf("json.point" to box))
                builder.intersectBoundingBoxProperties(mapOf("json.bbox" to box))
            }
            filter.getStringValue(FilterSettingGenerator.FILTER_SETTING_NAME_SORTED_BY)?.let { sortedBy ->
                val field = sortedBy.substringBefore(' ')
                val descending = sortedBy.endsWith(FilterSettingGenerator.SORTED_BY_SUFFIX_DESCENDING)
                when (field) {
                    FilterSettingGenerator.SORTED_BY_VALUE_TITLE ->
                        builder.orderingProperty("json.title").orderingLowercase(true).orderingDescending(descending)
                    in TIMESTAMP_SORTS ->
                        builder.orderingProperty("json.meta.timestamp.$field").orderingDescending(descending)
                    else -> {}
                }
            }
        }

        // Empty maps are passed as null, so a kind with no filter stays unset.
        return builder
            .count(query.mCount)
            .startIndex(query.mStartIndex)
            .anyOfStringProperties(anyOf.ifEmpty { null })
            .noneOfStringProperties(noneOf.ifEmpty { null })
            .equalStringProperties(equal.ifEmpty { null })
            .containedInStringProperties(containedIn.ifEmpty { null })
            .notContainedInStringProperties(notContainedIn.ifEmpty { null })
            .build()
    }
}
