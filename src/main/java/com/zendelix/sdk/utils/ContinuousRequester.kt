package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest

/**
 * Runs one request at a time for a stream of queries, e.g. while the user types or moves the map:
 * a new query cancels the request still running, so only the answer to the latest query reaches
 * the listener.
 */
abstract class ContinuousRequester<Q, T> {

    /** Receives the answer to the latest query. */
    interface Listener<T> {
        fun onUpdate(update: T)

        fun onError()
    }

    private var runningRequest: BaseRequest<T>? = null

    /** The query of the last request that was started. */
    var lastQuery: Q? = null
        private set

    /** The request for [query], or null when nothing should be requested for it. */
    protected abstract fun createRequest(query: Q): BaseRequest<T>?

    /**
     * Starts the request for [query]. Returns false when no request was started.
     */
    fun query(query: Q, listener: Listener<T>): Boolean = query(query, { true }, listener)

    /**
     * Starts the request for [query] when [isRequestNeeded], given the query of the last started
     * request (null before the first), returns true. Returns false when no request was started;
     * the running request then goes on.
     */
    fun query(query: Q, isRequestNeeded: (Q?) -> Boolean, listener: Listener<T>): Boolean {
        if (!isRequestNeeded(lastQuery)) {
            return false
        }
        cancel()
        val request = createRequest(query) ?: return false
        lastQuery = query
        runningRequest = request
        request.asyncResult { result ->
            // An answer to a cancelled or replaced request is dropped.
            if (runningRequest !== request) return@asyncResult
            runningRequest = null
            val value = result.getOrNull()
            if (value != null) {
                listener.onUpdate(value)
            } else {
                listener.onError()
            }
        }
        return true
    }

    /** Cancels the running request, if any; its listener is not called. */
    fun cancel() {
        runningRequest?.cancel()
        runningRequest = null
    }
}
