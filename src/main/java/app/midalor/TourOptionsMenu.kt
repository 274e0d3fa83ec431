/*
 * Offers the same three route-planner toggles as a popup menu anchored to a given view. The init
 * block inflates the menu, checks each item from the stored settings and registers this object as
 * each item's click listener. Callers fetch the popup with getPopupMenu to show it. A click writes
 * the new value to the settings and flips the item's check mark.
 */
package app.midalor

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import com.zendelix.showcase.settings.RoutePlannerSettings

import de.alpstein.alpregio.HistorischesWeserbergland.R

class TourOptionsMenu(private val context: Context, view: View) : MenuItem.OnMenuItemClickListener {

    private val settings = RoutePlannerSettings(context)

    private val popupMenu: PopupMenu = PopupMenu(context, view)

    private var ignoreClosuresItem: MenuItem? = null

    private var includeFerriesItem: MenuItem? = null

    private var includeLiftsItem: MenuItem? = null

    fun getPopupMenu(): PopupMenu {
        return popupMenu
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item) {
            // Reads isChecked before it is flipped below, so the setting gets the new state: a
            // checked item stores false, then becomes unchecked.
            ignoreClosuresItem -> settings.ignoreClosures = !item.isChecked
            includeFerriesItem -> settings.includeFerries = !item.isChecked
            includeLiftsItem -> settings.includeLifts = !item.isChecked
        }
        item.isChecked = !item.isChecked
        // Keeps the popup open after toggling an item
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        item.actionView = View(context)
        // Both callbacks return false, which suppresses expanding or collapsing the placeholder
        // action view.
        item.setOnActionExpandListener(ActionExpandListener())
        // Returning false leaves the click unconsumed, so the menu's own item handling still runs.
        return false
    }

    private class ActionExpandListener : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
            return false
        }

        override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
            return false
        }
    }

    /**
     * Runs after the property initializers above, so settings and popupMenu already exist here.
     */
    init {
        popupMenu.inflate(R.menu.tour_planner_options_menu)

        // findItem returns null for an id absent from the menu, and the safe calls then leave that
        // item unbound.
        ignoreClosuresItem = popupMenu.menu?.findItem(R.id.ignore_closures)
        ignoreClosuresItem?.isChecked = settings.ignoreClosures
        ignoreClosuresItem?.setOnMenuItemClickListener(this)

        includeFerriesItem = popupMenu.menu?.findItem(R.id.include_ferries)
        includeFerriesItem?.isChecked = settings.includeFerries
        includeFerriesItem?.setOnMenuItemClickListener(this)

        includeLiftsItem = popupMenu.menu?.findItem(R.id.include_lifts)
        includeLiftsItem?.isChecked = settings.includeLifts
        includeLiftsItem?.setOnMenuItemClickListener(this)
    }

}
