/*
 * Forwards each observed value to a function, and its equality and hash code follow that function,
 * as in DelegatingObserver.
 */
package com.zendelix.showcase.modules

import androidx.lifecycle.Observer

public class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(t: Any?) = function.invoke(t)

    override fun equals(other: Any?): Boolean = other is FunctionObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
