/*
 * Starts coroutines through their context's interceptor with cancellable resumption. Any exception
 * thrown while starting is first delivered to a completion continuation as a failure and then
 * rethrown, so both the coroutine and the caller see it.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Passes the failure on to [completion] and rethrows it.
 */
fun handleFatalException(completion: Continuation<*>, exception: Throwable) {
    completion.resumeWith(Result.failure(exception))
    throw exception
}

fun Continuation<Unit>.startCoroutineFatal(fatalCompletion: Continuation<*>) =
        try {
            this.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            handleFatalException(fatalCompletion, e)
        }

fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(
        receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null
) =
        try {
            // createCoroutineUnintercepted builds the coroutine without running it, and
            // intercepted wraps it in the context's dispatcher, so the first resume may be
            // dispatched; onCancellation is handed on unchanged.
            this.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
        } catch (e: Throwable) {
            handleFatalException(completion, e)
        }
