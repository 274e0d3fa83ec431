package app.navigation4

import android.content.Context

/**
 * One kind of data the phone keeps in sync with the watch, named by [modelId]. Subclasses build the
 * payload sent to the watch and call [notifyChanged] whenever it would differ, so the link pushes a
 * fresh payload.
 */
abstract class BaseModel(id: String) {

    /** Sent as "modelId" in every payload, so the watch knows which model it received. */
    val modelId: String = id

    private val changeListeners = mutableSetOf<(BaseModel) -> Unit>()

    /** The current state as payload bytes, or null when it could not be built. */
    abstract fun buildPayload(context: Context): ByteArray?

    fun addChangeListener(listener: (BaseModel) -> Unit) {
        changeListeners.add(listener)
    }

    fun removeChangeListener(listener: (BaseModel) -> Unit) {
        changeListeners.remove(listener)
    }

    /** Tells the listeners (the watch link) that the payload of this model has changed. */
    fun notifyChanged() {
        changeListeners.toList().forEach { it(this) }
    }
}
