package app.menu

import android.content.Context
import android.view.Menu
import android.view.View
import androidx.annotation.MenuRes
import t.o0_2

class PopupMenuWrapper(context: Context) {
    /**
     * The anchor is a new View that this class never adds to a layout.
     */
    private val popupMenu = o0_2(context, View(context))

    val menu: Menu get() = popupMenu.a()
    fun inflate(@MenuRes menuRes: Int): PopupMenuWrapper = apply {
        popupMenu.c(menuRes)
    }
}
