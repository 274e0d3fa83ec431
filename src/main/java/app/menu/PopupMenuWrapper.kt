/*
 * Inflates menu resources through an AppCompat PopupMenu anchored to a new, unattached View,
 * giving a filled Menu without ever showing a popup.
 */
package app.menu

import android.content.Context
import android.view.Menu
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu

class PopupMenuWrapper(context: Context) {
    private val popupMenu = PopupMenu(context, View(context))

    val menu: Menu get() = popupMenu.menu
    /**
     * Returns this wrapper, so inflate calls can be chained before reading menu.
     */
    fun inflate(@MenuRes menuRes: Int): PopupMenuWrapper = apply {
        popupMenu.inflate(menuRes)
    }
}
