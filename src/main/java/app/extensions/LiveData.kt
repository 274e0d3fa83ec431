package app.extensions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes [LiveData] changes and throttles them based on a [delay].
 * Events are only delivered if the owner's [Lifecycle.State] is at least the one it had when the change arrived.
 */
fun <T> LiveData<T>.observeBatched(
    lifecycleOwner: LifecycleOwner,
    delay: Long,
    observer: Observer<T>,
) {
    // Only the first change in each window schedules a delivery. Later changes within delay are
    // dropped, and the callback reads the latest value instead.
    observe(lifecycleOwner, object : Observer<T> {
        var scheduled = false
        val handler = Handler(Looper.getMainLooper())

        override fun onChanged(value: T) {
            if (scheduled.not()) {
                scheduled = true
                // Captured so a delivery is skipped if the owner has fallen below this state by
                // the time the callback runs.
                val currentState = lifecycleOwner.lifecycle.currentState

                handler.postDelayed({
                    scheduled = false
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(currentState)) {
                        // this time might have passed without an observer attached
                        observer.onChanged(this@observeBatched.value)
                    }
                }, delay)
            }
        }
    })
}

/**
 * Observes [LiveData] changes only once.
 */
fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    observe(lifecycleOwner, object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // Removed after the first call, so a value already held when observing starts is the
            // only one delivered.
            removeObserver(this)
        }
    })
}

/**
 * Use with care, e.g., in combination with ViewModels.
 *
 * Observes forever and expects a "delayed cleanup".
 *
 * Better: use [observeOnce].
 */
fun <T> LiveData<T>.observeForeverOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // If no value ever arrives, this observer stays registered.
            removeObserver(this)
        }
    })
}
