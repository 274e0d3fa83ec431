/*
 * Completes a SettableFuture with the data point UIDs from an insert response, or fails it when
 * the service reports an error, so whoever holds the future receives the outcome.
 */
package app.health.callbacks

import androidx.health.platform.client.response.InsertDataResponse
import androidx.health.platform.client.service.IInsertDataCallback
import androidx.health.platform.client.error.ErrorStatus
import com.google.common.util.concurrent.SettableFuture

class StringListCallback(private val resultFuture: SettableFuture<List<String>>) : IInsertDataCallback.Stub() {
    override fun onSuccess(response: InsertDataResponse) {
        // The UID list is passed through as the response holds it.
        resultFuture.set(response.dataPointUids)
    }

    /**
     * Errors settle the same future as results, through setException instead of set.
     */
    override fun onError(error: ErrorStatus) {
        resultFuture.setException(error.toException())
    }
}
