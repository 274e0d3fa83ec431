/*
 * Bridges a callback-based Task into a coroutine by suspending until it succeeds or fails;
 * onCancel runs if the waiting coroutine is cancelled.
 */
package app.tasks

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tasks.Task

public suspend fun <T> Task<T>.awaitTask(
    onCancel: () -> Unit = {}
): T {
    return suspendCancellableCoroutine { continuation ->

        continuation.invokeOnCancellation {
            onCancel()
        }

        // A finished task is answered at once from its stored result or exception instead of
        // through listeners.
        if (isComplete) {
            if (isSuccessful) {
                continuation.resume(result)
            } else {
                continuation.resumeWithException(exception!!)
            }
        } else {
            addOnSuccessListener { task -> continuation.resume(task) }
            addOnFailureListener { error -> continuation.resumeWithException(error) }
        }
    }
}
