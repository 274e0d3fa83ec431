package app.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.snippet.Logger2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MutableLiveData] that delivers each value set on it only once, to the first
 * observer that handles it.
 *
 * @see LiveData
 */
internal class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pendingFlag = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Logger2.warn(
                "SingleLiveEvent",
                "Multiple observers registered but only one will be notified of changes."
            )
        }

        // Only forward a value while it is still pending
        super.observe(owner) {
            // compareAndSet lets just the first observer take each value. Any other observers see
            // it as already consumed.
            if (pendingFlag.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        }
    }

    @MainThread
    override fun setValue(value: T?) {
        // The flag is set before super.setValue so the wrapped observer sees it as pending.
        pendingFlag.set(true)
        super.setValue(value)
    }
}
