/*
 * Drives a user type-ahead search: search sends trimmed queries to a type-ahead requester, and
 * this view model receives the results as its listener. Loading turns true when a query is
 * accepted and false on an update, an error, an empty query or a rejected query. Suggestions
 * become empty whenever the search is cleared or fails.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.UserTypeAheadRequester

class UserSuggestViewModel(application: Application) : AndroidViewModel(application), ContinuousRequester.Listener<List<UserSuggestion>> {

    val oax = OAX(application)

    private val typeAheadRequester = UserTypeAheadRequester(oax.search())
    private val mutableSuggestions = MutableLiveData<List<UserSuggestion>?>()
    private val mutableLoading = MutableLiveData<Boolean?>()

    init {
        // Starts as false so observers see false rather than null before the first search.
        mutableLoading.value = false
    }

    private fun clearSuggestions() {
        typeAheadRequester.cancel()
        mutableSuggestions.value = emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        typeAheadRequester.cancel()
    }

    val loading: LiveData<Boolean?> get() = mutableLoading

    fun getSuggestions(): LiveData<List<UserSuggestion>?> {
        return mutableSuggestions
    }

    fun search(query: String) {
        if (query.isEmpty()) {
            clearSuggestions()
            mutableLoading.value = false
            return
        }
        val suggestQuery = UserSuggestQuery.builder().query(query.trim())
            .build()
        // When the requester does not accept the query, pending requests are cancelled and the
        // list is emptied.
        val suggested = typeAheadRequester.query(suggestQuery, this)
        if (!suggested) {
            clearSuggestions()
        }
        mutableLoading.value = suggested
    }

    override fun onUpdate(update: List<UserSuggestion>) {
        mutableLoading.value = false
        mutableSuggestions.value = update
    }

    override fun onError() {
        mutableLoading.value = false
        mutableSuggestions.value = emptyList()
    }
}
