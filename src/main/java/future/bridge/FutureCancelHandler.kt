/*
 * Used as a completion callback that ignores the cause and cancels the wrapped future without
 * interrupting a running task.
 */
package future.bridge

import com.google.common.util.concurrent.ListenableFuture

/**
 * Cancels the [ListenableFuture] when invoked.
 */
internal class FutureCancelHandler(
    private val future: ListenableFuture<Any?>,
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        future.cancel(false)
    }
}
