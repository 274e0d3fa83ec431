/*
 * Runs once the future is done and passes its outcome to the continuation. A value resumes it, and
 * a cancelled future cancels it. Any other failure resumes it with the exception's cause, which
 * unwraps the ExecutionException thrown by get, or with the exception itself when it has no cause.
 */
package future.bridge

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes a [CancellableContinuation] with the result of a completed [ListenableFuture].
 */
internal class FutureToContinuation(
    private val continuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>,
) : Runnable {

    override fun run() {
        try {
            continuation.resumeWith(Result.success(future.get()))
        } catch (throwable: Throwable) {
            val cause = throwable.cause ?: throwable
            // a cancelled future cancels the continuation
            if (throwable is CancellationException) {
                continuation.cancel(cause)
            } else {
                continuation.resumeWith(Result.failure(cause))
            }
        }
    }
}
