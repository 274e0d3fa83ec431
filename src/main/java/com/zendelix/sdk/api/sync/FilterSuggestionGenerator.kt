/*
 * Turns a local result list into category filter suggestions. It loads the snippet JSON of each
 * listed id, counts objects per category id and emits one multi-value categories parameter per
 * category, in the order first seen. For snippets in categories A, B, A the result is A with count
 * 2, then B with count 1.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter

/**
 * Filter suggestions for a local result list: one per category of the listed objects, with the
 * number of objects in it; categories the query already filters by are active.
 */
object FilterSuggestionGenerator {

    @JvmStatic
    fun generateCategorySuggestions(syncEngine: SyncEngine, response: IdListResponse?, query: RepositoryQuery?): List<FilterSuggestion> {
        // A missing response or missing id list gives no suggestions.
        val ids = response?.ids ?: return emptyList()
        val activeCategories = query?.mFilterQuery?.categories.orEmpty()
        val titles = LinkedHashMap<String, String>()
        val counts = HashMap<String, Int>()
        for (stored in syncEngine.loadSnippetsJsonsByLocalIds(ids, false)) {
            val category = stored.json.path("category")
            // A snippet without a textual category id is skipped and not counted.
            val id = category.path("id").textValue() ?: continue
            // The first title seen for an id wins; when there is none, the id serves as the title.
            titles.getOrPut(id) { category.path("title").textValue() ?: id }
            counts[id] = (counts[id] ?: 0) + 1
        }
        return titles.map { (id, title) ->
            FilterSuggestion.builder()
                .title(title)
                .count(counts[id])
                .isActive(id in activeCategories)
                .parameters(
                    listOf(
                        Parameter.builder()
                            .name(FilterQuery.ParameterName.CATEGORIES.rawValue)
                            .value(id)
                            .type(Parameter.Type.MULTI_VALUE)
                            .build()
                    )
                )
                .build()
        }
    }
}
