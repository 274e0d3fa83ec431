/*
 * Saves a filter query as a query string in private shared preferences and rebuilds it on every
 * read. The setter strips request-specific parameters before saving, so only the remaining filter
 * settings persist. The getter returns a new object each time, so changes to it are lost until it
 * is assigned back.
 */
package app.search

import android.content.Context
import androidx.annotation.Keep
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery

internal class FilterPreferences(context: Context) {

    companion object FilterPreferencesFactory {
        private const val KEY_FILTER_QUERY = "filter_query"

        @JvmStatic
        @Keep
        fun create(context: Context): FilterPreferences {
            return FilterPreferences(context)
        }
    }

    private val preferences =
        context.getSharedPreferences("search_preferences", Context.MODE_PRIVATE)

    var filterQuery: FilterQueryX
        get() {
            return FilterQueryX.builder()
                .fillFrom(preferences.getString(KEY_FILTER_QUERY, null))
                .build()
        }
        set(value) {
            // These parameters describe a single request rather than a standing filter (paging,
            // text query, bounding box, suggest type), so they are removed from a copy before
            // storing.
            val removeParameters = listOf(
                FilterQuery.ParameterName.START_INDEX.rawValue,
                FilterQuery.ParameterName.COUNT.rawValue,
                FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue,
                FilterQuery.ParameterName.QUERY.rawValue,
                FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue,
                FilterQuery.ParameterName.BOUNDING_BOX.rawValue,
                SearchQuery.ParameterName.SUGGEST_TYPE.rawValue
            )

            preferences.edit()
                .putString(
                    KEY_FILTER_QUERY,
                    value.newBuilder().apply {
                        for (parameter in removeParameters) {
                            remove(parameter)
                        }
                    }.build().asQueryString()
                )
                .apply()
        }
}
