/*
 * Wraps MediatorLiveData so a callback hears each switch between having and lacking active
 * observers, while exposing the base hooks without that callback.
 */
package app.livedata

import androidx.lifecycle.MediatorLiveData

internal class ActiveCallbackLiveData<T>(private val onActiveChanged: (active: Boolean) -> Unit) :
    MediatorLiveData<T>() {

    public fun superOnActive() {
        super.onActive()
    }

    public fun superOnInactive() {
        super.onInactive()
    }

    override fun onActive() {
        super.onActive()
        onActiveChanged(true)
    }

    override fun onInactive() {
        super.onInactive()
        onActiveChanged(false)
    }
}
