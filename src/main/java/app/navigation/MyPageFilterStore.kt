/*
 * Persists one filter query string per repository type in private shared preferences and merges it
 * back into later repository queries. saveFilter strips paging, free-text, bounding-box and
 * similar parameters before storing, so only filter choices persist. applyStoredFilter fills the
 * stored string into the query's current filter, or into an empty builder, and rebuilds the query
 * with the result. Keys are derived from the repository type's identifier.
 */
package app.navigation

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.RepositoryQuery

class MyPageFilterStore(context: Context) {

    private val preferences: SharedPreferences =
            context.getSharedPreferences("my_page_preferences", Context.MODE_PRIVATE)

    fun applyStoredFilter(repositoryQuery: RepositoryQuery): RepositoryQuery {
        // Each repository type has its own stored string; the cast is needed before build can be
        // called on fillFrom's result. A query without a filter of its own starts from an empty one.
        val storedFilterQuery = ((repositoryQuery.mFilterQuery?.newBuilder() ?: FilterQueryX.builder()).fillFrom(
                preferences.getString(getPreferenceKey(repositoryQuery.type), null)) as FilterQueryX.Builder).build()
        return repositoryQuery.newBuilder()
                .filterQuery(storedFilterQuery)
                .build()
    }

    fun saveFilter(repositoryQuery: RepositoryQuery) {
        // A query without a filter stores nothing, so any string saved earlier for that type stays
        // in place.
        if (repositoryQuery.mFilterQuery != null) {
            val unwantedParams = listOf(FilterQuery.ParameterName.START_INDEX.rawValue,
                    FilterQuery.ParameterName.COUNT.rawValue, FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue,
                    FilterQuery.ParameterName.QUERY.rawValue, FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue,
                    FilterQuery.ParameterName.BOUNDING_BOX.rawValue, SearchQuery.ParameterName.SUGGEST_TYPE.rawValue)
            val builder = repositoryQuery.mFilterQuery.newBuilder()
            for (param in unwantedParams) {
                builder.remove(param)
            }
            preferences.edit().putString(getPreferenceKey(repositoryQuery.type), builder.build().asQueryString()).apply()
        }
    }

    private fun getPreferenceKey(repositoryType: Repository.Type): String {
        // For example, an identifier "tour" gives the key "tour_filter_query".
        return repositoryType.mIdentifier + "_filter_query"
    }

    companion object Factory {
        /**
         * JvmStatic lets Java callers use MyPageFilterStore.create directly.
         */
        @JvmStatic
        fun create(context: Context): MyPageFilterStore {
            return MyPageFilterStore(context)
        }
    }
}
