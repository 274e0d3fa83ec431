/*
 * Index-based access to a ViewGroup's children: a lookup that throws on a bad index, a sequence,
 * and a mutable iterator whose remove steps back a position so the child that shifts in is not
 * skipped.
 */
package app.view.extensions

import android.view.View
import android.view.ViewGroup

fun ViewGroup.getChildOrThrow(index: Int): View =
    getChildAt(index) ?: throw IndexOutOfBoundsException("Index: $index, Size: $childCount")

fun ViewGroup.viewChildren(): Sequence<View> = object : Sequence<View> {
    override fun iterator(): Iterator<View> = childIterator()
}

fun ViewGroup.childIterator() = object : MutableIterator<View> {
    var position = 0
    override fun hasNext() = position < childCount
    override fun next() = getChildAt(position++) ?: throw IndexOutOfBoundsException()
    override fun remove() = removeViewAt(--position)
}
