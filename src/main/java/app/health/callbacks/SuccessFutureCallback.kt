package app.health.callbacks

import androidx.health.platform.client.service.IUpdateDataCallback
import androidx.health.platform.client.error.ErrorStatus
import com.google.common.util.concurrent.SettableFuture

class SuccessFutureCallback(private val resultFuture: SettableFuture<Unit>) : IUpdateDataCallback.Stub() {
    override fun onSuccess() {
        resultFuture.set(Unit)
    }

    /**
     * Success and error both settle the one future, through set and setException.
     */
    override fun onError(error: ErrorStatus) {
        resultFuture.setException(error.toException())
    }
}
