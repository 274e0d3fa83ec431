/*
 * Drives a user type-ahead search: search() sends trimmed queries to a suggestion requester whose
 * listener callbacks write into an internal suggestions LiveData, and getSuggestions() exposes a
 * composite LiveData fed from that source. The searching flag is set from the requester's answer
 * and reset to false when a list reaches the composite source. Clearing the view model cancels the
 * requester and stops the composite source.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.FollowingSuggestionTypeAheadRequester

class SuggestionViewModel(application: Application) : AndroidViewModel(application), ContinuousRequester.Listener<List<OoiSnippet>> {

    val client: OAX = OAX(application)

    private val searching: MutableLiveData<Boolean> = MutableLiveData()

    fun getSearching(): MutableLiveData<Boolean> = searching

    private var suggestionTask: BroadcastLiveData<List<OoiSnippet>>? = null

    private val suggestionRequester = FollowingSuggestionTypeAheadRequester(client.search())

    // Holds the latest suggestion results as LiveData
    private var suggestions = MutableLiveData<List<OoiSnippet>>()

    init {
        searching.value = false
    }
    /**
     * Publishes an empty list rather than null, because the composite source ignores null updates
     * and would keep showing old results.
     */
    private fun clearSuggestions() {
        suggestionRequester.cancel()
        suggestions.value = emptyList()
    }

    public override fun onCleared() {
        super.onCleared()

        suggestionRequester.cancel()
        suggestionTask?.stop()
    }

    fun search(query: String) {
        when {
            // Only a truly empty string clears; a query of spaces such as "   " is still sent,
            // trimmed to "".
            query.isEmpty() -> clearSuggestions()
            else -> {
                val userSuggestBuilder = UserSuggestQuery.builder()
                userSuggestBuilder.query(query.trim())
                userSuggestBuilder.count(20)
                val userSuggestQuery = userSuggestBuilder.build()

                // Search for suggestions.

                val requesterQueried = suggestionRequester.query(
                    userSuggestQuery,
                    this
                )

                // A false return means the requester did not take the query, so old results are
                // dropped and searching is set to false.
                if (!requesterQueried) {
                    clearSuggestions()
                }
                searching.value = requesterQueried
            }
        }
    }

    /**
     * Errors surface as an empty list, which the composite source handles like a query with no
     * results.
     */
    override fun onError() {
        suggestions.value = emptyList()
    }

    override fun onUpdate(update: List<OoiSnippet>) {
        suggestions.value = update
    }


    fun getSuggestions(): LiveData<List<OoiSnippet>> {
        // Returns the same composite source on every later call; it is created and started only
        // once.
        if (suggestionTask != null) {
            return suggestionTask as BroadcastLiveData<List<OoiSnippet>>
        }

        // Let a new composite data source handle it from here
        val locationDataSource = CompositeLiveData<List<OoiSnippet>>(getApplication())
        locationDataSource.addSource(
            suggestions
        ) { update: List<OoiSnippet>? ->
            when {
                // Null updates are ignored; empty and non-empty lists are both forwarded and end
                // the searching state.
                update == null -> {
                }
                update.isEmpty() -> {
                    locationDataSource.value = emptyList()
                    searching.value = false
                }
                else -> {
                    locationDataSource.value = update
                    searching.value = false
                }
            }
        }
        suggestionTask = locationDataSource

        locationDataSource.start()
        return locationDataSource
    }

}
