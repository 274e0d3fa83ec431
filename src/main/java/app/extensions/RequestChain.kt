package app.extensions

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.transform

/** Uses the `result` of the current request for the next one. The expected result of
 * the chained request is a `Pair<T, V>` containing both request results. */
fun <V, T> BaseRequest<T>.chainRequest(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> = object : ChainedRequest<T, Pair<T, V>>(this) {
    // The generator runs with the first request's result, and transform pairs that result with the
    // second one.
    override fun with(result: T): BaseRequest<Pair<T, V>> = generator(result).transform { Pair(result, it) }
}
