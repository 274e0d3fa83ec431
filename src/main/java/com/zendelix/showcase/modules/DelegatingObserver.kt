/*
 * A LiveData observer that forwards each value to the wrapped function.
 */
package com.zendelix.showcase.modules

import androidx.lifecycle.Observer

public class DelegatingObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = function.invoke(value)

    /**
     * Equality and hash code follow the wrapped function, so two wrappers of one function compare
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is DelegatingObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
