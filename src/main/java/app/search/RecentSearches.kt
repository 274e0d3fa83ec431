/*
 * Keeps recent search suggestions in private shared preferences, each stored as JSON under the
 * time it was saved, in milliseconds, as the key. getRecentJsons sorts the keys newest first and
 * deletes non-numeric keys, older copies of the same JSON, and anything past the tenth entry.
 * readSuggestions parses what remains and caches it, and search filters that cache. saveSuggestion
 * writes an entry, trims the store and clears the cache so the next search reads it again.
 */
package app.search

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.navigation.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.Suggestion
import java.io.IOException

class RecentSearches private constructor(private val context: Context) {

    companion object RecentSearchesFactory {

        @JvmStatic
        @Keep
        fun create(context: Context): RecentSearches {
            return RecentSearches(context)
        }
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences("recent_search_preferences", Context.MODE_PRIVATE)
    private val mapper: ObjectMapper = ObjectMappers.getSharedValidatingMapper()

    /**
     * Null makes the next search parse preferences again; a non-null list is used as it is.
     */
    var cachedSuggestions: List<Suggestion>? = null

    fun clear() {
        preferences.edit().clear().apply()
        cachedSuggestions = null
    }

    fun search(
        limit: Int = 10,
        query: String? = null,
        type: Suggestion.Type? = null,
    ): List<Suggestion> {
        // A cached list is reused until saveSuggestion or clear resets it, so repeated searches skip
        // parsing preferences.
        var results = cachedSuggestions ?: readSuggestions()

        query?.let { searchQuery ->
            results = results.filter {
                // Case-sensitive substring match on the title.
                it.title.contains(searchQuery)
            }
        }

        type?.let { filterType ->
            results = results.filter { it.type == filterType }
        }

        // At most ten entries are ever read, so a larger limit still returns no more than ten.
        return results.take(limit)
    }

    private fun readSuggestions(): List<Suggestion> {
        val recentJsons = getRecentJsons()

        val suggestions = mutableListOf<Suggestion>()
        val keysToRemove = mutableListOf<String>()

        // The map key is the JSON text and the value is its timestamp, which is the preference key
        // to delete if parsing fails.
        for ((key, value) in recentJsons) {
            try {
                suggestions.add(mapper.readValue(key, Suggestion::class.java))
            } catch (e: IOException) {
                keysToRemove.add(value.toString())
            }
        }

        removeKeys(keysToRemove)

        cachedSuggestions = suggestions

        return suggestions
    }

    private fun getRecentJsons(): Map<String, Long> {
        val keys = preferences.all.keys
        val longKeys = mutableListOf<Long>()
        val keysToRemove = mutableListOf<String>()

        for (key in keys) {
            val longKey = key.toLongOrNull()

            if (null != longKey) {
                longKeys.add(longKey)
            } else {
                keysToRemove.add(key)
            }
        }

        // Newest timestamps first
        longKeys.sortWith(Comparator { first, second -> -first.compareTo(second) })

        val result = mutableMapOf<String, Long>()

        var i = 0
        for (key in longKeys) {
            val json = preferences.getString(key.toString(), null)

            // Keys arrive newest first, so a repeated JSON keeps only its latest timestamp, and
            // the older key is deleted below.
            if (null != json && !result.containsKey(json)) {
                result[json] = key

                // Only kept entries are counted, so the loop stops after ten distinct ones.
                if (++i == 10) {
                    break
                }
            }
        }

        // Every numeric key that was not kept is deleted: older duplicates, entries past the
        // tenth, and keys with no string value.
        val longKeysToRemove = longKeys.minus(result.values)
        keysToRemove.addAll(longKeysToRemove.map(Long::toString))

        removeKeys(keysToRemove)

        return result
    }

    private fun removeKeys(keys: List<String>) {
        val preferencesEditor = preferences.edit()

        for (key in keys) {
            preferencesEditor.remove(key)
        }

        preferencesEditor.apply()
    }

    fun saveSuggestion(suggestion: Suggestion?) {
        // Null, invalid and current-location suggestions are never stored.
        if (null != suggestion && suggestion.isValid && suggestion.title != context.getString(R.string.current_location)) {
            try {
                val suggestionNode = mapper.convertValue(suggestion, ObjectNode::class.java)
                val suggestionJson = mapper.writeValueAsString(suggestionNode)

                preferences.edit()
                    .putString(System.currentTimeMillis().toString(), suggestionJson)
                    .apply()

                // apply has already updated the in-memory preferences, so this call sees the new
                // entry and trims the store around it.
                getRecentJsons() // Cleanup
                cachedSuggestions = null
            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            }
        }
    }
}
