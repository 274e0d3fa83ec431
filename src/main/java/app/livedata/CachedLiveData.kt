package app.livedata

import android.app.Application
import android.content.IntentFilter

abstract class CachedLiveData<T>(
    application: Application,
    intentFilters: Array<out IntentFilter>?
) : BroadcastLiveData<T>(application, intentFilters) {

    /**
     * Whether a temporary value is set via [setTemporaryValue]. Reset by [reset], [clearCache]
     * and [restoreCache].
     */
    var isDirty: Boolean = false
        private set

    /**
     * The value from before the first temporary value was set.
     */
    var cachedValue: T? = null
        private set

    open fun reset() {
        cachedValue = null
        isDirty = false
    }

    fun hasCachedValue(): Boolean {
        return cachedValue != null
    }

    /**
     * Clear the cached data
     */
    fun clearCache() {
        isDirty = false
        cachedValue = null
    }

    /**
     * Set the value to the cached data
     */
    fun restoreCache() {
        // A null cache leaves the current value untouched, but the dirty flag is still cleared.
        if (cachedValue != null) {
            value = cachedValue
        }
        isDirty = false
    }

    /**
     * Set [newData] as value, keeping the value from before the first temporary value in the cache.
     */
    open fun setTemporaryValue(newData: T?) {
        // Only the first temporary value fills the cache, so later temporary values never replace
        // the value that was there before.
        if (!isDirty) {
            cachedValue = value
        }
        isDirty = true
        value = newData
    }
}
