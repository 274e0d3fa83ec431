package extensions

import android.view.Menu
import androidx.core.view.children

/** The number of the menu's items that are visible. */
fun visibleItemCount(menu: Menu): Int = menu.children.count { it.isVisible }
