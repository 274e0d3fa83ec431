package app.parcel

import androidx.health.platform.client.proto.MessageLite

/*
 * Base class that wraps a proto value and compares instances by that value.
 */
abstract class ValueHolder<T : MessageLite> {
    abstract fun getValue(): T

    override fun equals(other: Any?): Boolean {

        if (this === other) {
            return true
        }

        // Requiring the exact same class keeps equality symmetric between subclasses holding equal
        // values.
        return other != null && javaClass == other.javaClass && getValue() == (other as ValueHolder<*>).getValue()

    }

    /**
     * Hashes the wrapped value, matching equals.
     */
    override fun hashCode(): Int {
        return getValue().hashCode()
    }
}
