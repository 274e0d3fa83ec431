/*
 * Exposes a coroutine Job as a ListenableFuture by delegating to a SettableFuture. complete must
 * set the result before the job finishes normally, because the completion handler then requires
 * the future to be done. A cancelled job cancels the future, and any other failure is stored with
 * its cause unwrapped.
 */
package future.bridge

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * A [ListenableFuture] that wraps a coroutine [Job][kotlinx.coroutines.Job].
 */
internal class ListenableJobFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create(),
) : ListenableFuture<R> by underlying {

    init {
        job.invokeOnCompletion { cause ->
            when {
                cause == null -> require(underlying.isDone)
                cause is CancellationException -> underlying.cancel(true)
                else -> underlying.setException(cause.cause ?: cause)
            }
        }
    }

    fun complete(result: R) {
        underlying.set(result)
    }
}
