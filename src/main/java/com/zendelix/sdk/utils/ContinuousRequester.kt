package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * Runs one request per query while the user types: a new query cancels the pending one, and only
 * the answer to the latest query reaches its listener.
 */
public abstract class ContinuousRequester<Q, T> {

    /** Receives the answer to the latest query, or the failure of it. */
    public interface Listener<T> {
        public fun onUpdate(update: T)

        public fun onError()
    }

    private var pending: BaseRequest<T>? = null

    /** Counts the queries, so an answer that arrives after a newer query is dropped. */
    private var generation = 0

    /** The request answering [query]. */
    protected abstract fun createRequest(query: Q): BaseRequest<T>

    /** Whether [query] is worth sending. */
    protected abstract fun accepts(query: Q): Boolean

    /**
     * Cancels the pending query and sends [query] when it is accepted.
     *
     * @return whether a request was started; false leaves nothing in flight.
     */
    public fun query(query: Q, listener: Listener<T>): Boolean {
        cancel()
        if (!accepts(query)) {
            return false
        }
        val current = generation
        val request = createRequest(query)
        pending = request
        request.asyncResult { result ->
            if (current != generation) {
                return@asyncResult
            }
            pending = null
            val value = result.getOrNull()
            if (value != null) {
                listener.onUpdate(value)
            } else {
                listener.onError()
            }
        }
        return true
    }

    /** Cancels the pending query; its listener is not called any more. */
    public fun cancel() {
        generation++
        pending?.cancel()
        pending = null
    }
}

/** Type-ahead search for users by name; a query needs non-blank text. */
public class UserTypeAheadRequester(private val search: SearchModule) :
    ContinuousRequester<UserSuggestQuery, List<UserSuggestion>>() {

    override fun accepts(query: UserSuggestQuery): Boolean = !query.query.isNullOrBlank()

    override fun createRequest(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>> = search.userSuggest(query)
}

/** Type-ahead search among the contents of the users one follows; a query needs non-blank text. */
public class FollowingSuggestionTypeAheadRequester(private val search: SearchModule) :
    ContinuousRequester<UserSuggestQuery, List<OoiSnippet>>() {

    override fun accepts(query: UserSuggestQuery): Boolean = !query.query.isNullOrBlank()

    override fun createRequest(query: UserSuggestQuery): BaseRequest<List<OoiSnippet>> = search.followingSuggest(query)
}
