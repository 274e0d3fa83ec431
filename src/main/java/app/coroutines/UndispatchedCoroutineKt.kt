package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import xi.h_2
import kotlinx.coroutines.internal.d0_2
import kotlinx.coroutines.internal.y_2
import kotlinx.coroutines.w1_2

@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend (R) -> T).startUndispatchedOrReturn(receiver: R, completion: Continuation<T>) {
    val continuation: Continuation<T> = h_2.a(completion)

    // A synchronous throw from the block is sent to the continuation and ends the call here.
    val result = try {
        val originalContext = completion.context
        // Run the block in the context of the completion and restore the previous state afterwards
        val oldValue = d0_2.c(originalContext, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, continuation)
        } finally {
            d0_2.a(originalContext, oldValue)
        }
    } catch (t: Throwable) {
        // the exception was thrown synchronously, let's send it to the continuation
        continuation.resumeWith(Result.failure(t))
        // The failure has already been delivered, so the success path must not run.
        return
    }

    // a block that did not suspend has already produced its result
    if (result !== COROUTINE_SUSPENDED) {
        continuation.resumeWith(Result.success(result as T))
    }
}

@Suppress("UNCHECKED_CAST")
public fun <T, R> y_2<T>.undispatchedResult(
        receiver: R, block: suspend (R) -> T
): Any? {
    // A synchronous throw is wrapped as a y_2 value, so it passes through s0 like any other
    // result.
    val result: Any? = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        kotlinx.coroutines.y_2(e, false)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = s0(result)
    // If s0 gives w1_2.b, the call is reported as suspended, not completed.
    if (state === w1_2.b) return COROUTINE_SUSPENDED
    // an exceptional final state is rethrown to the caller
    if (state is kotlinx.coroutines.y_2) throw state.a
    return w1_2.h(state)
}
