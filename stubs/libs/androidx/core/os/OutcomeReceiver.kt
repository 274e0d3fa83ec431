// Stand-in for androidx.core's OutcomeReceiver extension (androidx.core 1.10+), which the Health Connect client calls:
// the core versions that hold it carry resources (android:lStar) that this build's aapt cannot compile, so core stays at 1.6.
package androidx.core.os

import android.os.OutcomeReceiver
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** An OutcomeReceiver that resumes this continuation once, with the result or the error. */
@RequiresApi(31)
fun <R, E : Throwable> Continuation<R>.asOutcomeReceiver(): OutcomeReceiver<R, E> = ContinuationOutcomeReceiver(this)

@RequiresApi(31)
private class ContinuationOutcomeReceiver<R, E : Throwable>(private val continuation: Continuation<R>) :
    OutcomeReceiver<R, E>, AtomicBoolean(false) {

    override fun onResult(result: R) {
        if (compareAndSet(false, true)) continuation.resume(result)
    }

    override fun onError(error: E) {
        if (compareAndSet(false, true)) continuation.resumeWithException(error)
    }

    override fun toString() = "ContinuationOutcomeReceiver(outcomeReceived = ${get()})"
}
