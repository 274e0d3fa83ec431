/*
 * Iterates a Menu's items by index; remove steps the position back, so the item that shifts into
 * the removed slot is visited next.
 */
package app.view.extensions

import android.view.Menu
import android.view.MenuItem

fun Menu.menuItemIterator() = object : MutableIterator<MenuItem> {
    var position = 0
    override fun hasNext() = position < size()
    override fun next() = getItem(position++) ?: throw IndexOutOfBoundsException()
    override fun remove() = removeItem(getItem(--position)?.itemId ?: throw IndexOutOfBoundsException())
}
