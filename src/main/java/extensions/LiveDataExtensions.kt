package extensions

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

object LiveDataExtensions {

    /**
     * Observes [liveData] for [owner] but hands values to [observer] at most once per
     * [intervalMillis]. A value arriving sooner is held back, and only the newest held value is
     * delivered when the interval has passed. Nothing is delivered once the owner is destroyed.
     */
    @JvmStatic
    fun <T> observeThrottled(liveData: LiveData<T>, owner: LifecycleOwner, intervalMillis: Long, observer: Observer<in T>) {
        val handler = Handler(Looper.getMainLooper())
        var lastDelivery = 0L
        var pending = false
        var latest: T? = null

        fun deliver() {
            pending = false
            if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
            lastDelivery = SystemClock.elapsedRealtime()
            @Suppress("UNCHECKED_CAST")
            observer.onChanged(latest as T)
        }

        liveData.observe(owner) { value ->
            latest = value
            val elapsed = SystemClock.elapsedRealtime() - lastDelivery
            if (elapsed >= intervalMillis) {
                handler.removeCallbacksAndMessages(null)
                deliver()
            } else if (!pending) {
                pending = true
                handler.postDelayed({ deliver() }, intervalMillis - elapsed)
            }
        }
    }
}
