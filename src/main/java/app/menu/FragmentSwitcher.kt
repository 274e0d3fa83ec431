package app.menu

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.extensions.canExecuteTransaction
import app.settings.DeepLinkRouter
import app.menu.MenuManager.MenuChangeListener
import app.snippet.Logger2
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment

/**
 * Swaps fragments in containerId by menu item id. Fragments shown for a menu item are tagged with
 * that id as a decimal string, and saved states are kept per id.
 */
class FragmentSwitcher(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) {
    private val menuBar = MenuManager(context)
    private val savedStates: MutableMap<Int, Fragment.SavedState?> = mutableMapOf()

    fun inflateMenu(menuId: Int, menu: Menu) {
        menuBar.registerMenu(menuId, menu)
    }

    fun setMenuListener(menuListener: MenuChangeListener) {
        menuBar.addListener(menuListener)
    }

    fun getTypeForItemId(itemId: Int): MainMenuType? {
        return menuBar.getItemType(itemId)
    }

    /**
     * Returns -1 for a null fragment, a missing tag, or a non-numeric tag. Fragments added by
     * selectProjectMenu have no tag, so they get -1.
     */
    fun getItemIdForFragment(fragment: BaseFragment?): Int {
        if (fragment != null) {
            val tag = fragment.tag
            if (tag != null) {
                val parsedTag = tag.toIntOrNull()
                if (parsedTag != null) {
                    return parsedTag
                }
            }
        }
        return -1
    }

    fun getBackStackEntryCount(): Int {
        return fragmentManager.backStackEntryCount
    }
    /**
     * Assumes that the current fragment is a ToolbarFragment
     */
    val currentFragment: ToolbarFragment?
        get() = fragmentManager.findFragmentById(containerId) as ToolbarFragment?

    val currentItemId: Int
        get() = getItemIdForFragment(currentFragment)

    fun getMenuItem(type: MainMenuType) = menuBar.findMenuItemByType(type)

    fun setMapDelegate(mapDelegate: ToolbarFragment.MapHandler) {
        menuBar.setMapDelegate(mapDelegate)
    }

    /**
     * @return true if the menu item for the given type is currently visible in the UI
     * If true then this function will also execute a reload of the menu item with the
     * provided [deepLinkIntent].
     * If false this function does nothing
     */
    fun reloadIfSelected(type: MainMenuType, deepLinkIntent: Intent?) : Boolean {
        // A type with no menu item gives false without changing anything.
        val menuItem = menuBar.findMenuItemByType(type)?: return false
        return if (menuItem.itemId == currentItemId) {
            // With force set, a new fragment replaces the current one even though its item is
            // already selected.
            showFragment(menuItem.itemId, deepLinkIntent, force = true)
            return true
        } else false
    }

    fun restoreState(state: Parcelable?, loader: ClassLoader) {
        if (state == null) {
            return
        }
        // Only states from this bundle survive the call.
        savedStates.clear()
        val bundle: Bundle = state as Bundle
        bundle.classLoader = loader
        for (key in bundle.keySet()) {
            if (key.startsWith("fragment_state_")) {
                val fragmentState: Fragment.SavedState? = bundle.getParcelable(key)
                if (fragmentState != null) {
                    // A key like "fragment_state_12" maps to item id 12. A non-numeric suffix
                    // makes toInt throw NumberFormatException.
                    val id = key.replace("fragment_state_", "").toInt()
                    savedStates[id] = fragmentState
                }
            }
        }
    }

    fun saveState(): Parcelable {
        val bundle = Bundle()
        // Null states are written too. restoreState skips them when reading back.
        for ((fragmentId, savedState) in savedStates) {
            bundle.putParcelable("fragment_state_$fragmentId", savedState)
        }
        return bundle
    }

    fun updateVisibility(menuType: MainMenuType, configToMatch: ObjectNode?, shouldBeVisible: Boolean) {
        menuBar.setItemsVisible(menuType, configToMatch, shouldBeVisible)
    }

    fun selectItem(menuItemId: Int): MenuItem? {
        return showFragment(menuItemId, null, force = false)
    }

    fun selectItemWithIntent(menuItemId: Int, intent: Intent?): MenuItem? {
        return showFragment(menuItemId, intent, force = false)
    }

    /**
     * Shows the fragment of the given menu item. If that item is already shown and [force] is false,
     * only the intent data is handed to the current fragment.
     *
     * Important: Do not use this function directly, instead use [selectMenuItem] or any other
     * select*() functions which call this internally with the correct parameters.
     */
    fun showFragment(menuItemId: Int, intent: Intent?, force: Boolean): MenuItem? {
        // For the already selected item, no fragment is created. Only the intent data is passed
        // on.
        if (currentItemId == menuItemId && !force) {
            // Menu item previously selected - update the fragment...
            val currentFragment = currentFragment
            if (intent != null && currentFragment != null) { // Check Intent and handle (old fragment and intent)
                val intentBundle = DeepLinkRouter.bundleFromIntent(intent)
                // Only a resumed fragment gets the data directly. Otherwise, or if it declines the
                // data, it goes into the arguments under "intent_data".
                if (currentFragment.isResumed) {
                    if (currentFragment.handleIntentData(intentBundle)) { // handleIntentData returned true, so we're done
                        return menuBar.findMenuItem(menuItemId)
                    }
                }

                var args = currentFragment.arguments
                if (args == null) {
                    args = Bundle()
                }
                args.putBundle("intent_data", intentBundle)
                currentFragment.arguments = args
            }
            return menuBar.findMenuItem(menuItemId)
        } else {
            // If either check is true, nothing is switched and null is returned.
            if (fragmentManager.isStateSaved) {
                return null
            }

            if (fragmentManager.isDestroyed) {
                return null
            }

            // Returning here leaves the back stack untouched, because nothing has been popped yet.
            val nextFragment = menuBar.findFragmentForMenuItem(menuItemId) ?: return null
            // Restores a state saved when this bottom bar item was last replaced.
            val savedState = savedStates[menuItemId]
            if (savedState != null) {
                nextFragment.setInitialSavedState(savedState)
            }

            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)

            if (intent != null) {
                val intentBundle = DeepLinkRouter.bundleFromIntent(intent)

                var args = nextFragment.arguments
                if (args == null) {
                    args = Bundle()
                }
                args.putBundle("intent_data", intentBundle)
                nextFragment.arguments = args
            }

            if (menuBar.isBottomBarItem(menuItemId)) {
                val oldFragment = currentFragment
                if (oldFragment != null) {
                    val oldFragmentId = getItemIdForFragment(oldFragment)
                    val oldFragmentInBottomBar = menuBar.isBottomBarItem(oldFragmentId)
                    val childManager = oldFragment.childFragmentManager
                    val backStackCount = childManager.backStackEntryCount

                    // The count is read once before the loop. Each pass calls popBackStack only for a
                    // fragment outside the bottom bar or without a toolbar, and only while it can
                    // execute transactions.
                    for (i in 0 until backStackCount) {
                        if ((!oldFragmentInBottomBar || !oldFragment.hasToolbar()) && oldFragment.canExecuteTransaction()) {
                            childManager.popBackStack()
                        }
                    }

                    // Only bottom bar fragments with a toolbar keep their child stack and saved
                    // state. That state is keyed by item id and is restored when the item is
                    // selected again.
                    if (oldFragmentInBottomBar && oldFragment.hasToolbar()) {
                        val savedState = fragmentManager.saveFragmentInstanceState(oldFragment)
                        savedStates[oldFragmentId] = savedState
                    }
                }
                transaction.replace(containerId, nextFragment, menuItemId.toString())
            } else if (menuBar.isMapOrRoutePlanner(menuItemId)) {
                // Map and route planner items that have a bottom bar counterpart are redirected
                // there. This transaction is then never committed.
                val itemOfBottomBar = menuBar.findBottomBarItem(menuItemId)
                if (itemOfBottomBar != null) {
                    // If we do not have an intent we need to create an intent with the carried
                    // over arguments
                    val forwardedIntent = intent ?: Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM").also {
                        val args = nextFragment.arguments
                        if (args != null) {
                            it.putExtras(args)
                        }
                    }
                    return selectMenuItemWithIntent(itemOfBottomBar, forwardedIntent)
                }
                // No bottom bar item found, add the fragment to the back stack instead
                transaction.replace(containerId, nextFragment, menuItemId.toString()).addToBackStack(null)
            } else {
                transaction.replace(containerId, nextFragment, menuItemId.toString()).addToBackStack(null)
            }

            // The commit is skipped if either check is true, but the menu item is still returned.
            if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                transaction.commit()
            }
            return menuBar.findMenuItem(menuItemId)
        }
    }

    fun selectMenuItem(item: MenuItem): MenuItem? {
        return showFragment(item.itemId, null, force = false)
    }

    fun selectMenuItemWithIntent(item: MenuItem, intent: Intent?): MenuItem? {
        return showFragment(item.itemId, intent, force = false)
    }

    /**
     * Returns only the found item, not the result of selecting it. Null means nothing was shown
     * and an error was logged.
     */
    fun selectType(type: MainMenuType, intent: Intent?): MenuItem? {
        val foundItem = menuBar.findMenuItemByType(type)
        if (foundItem != null) {
            selectItemWithIntent(foundItem.itemId, intent)
        } else {
            Logger2.log(FragmentSwitcher::class.java.name, "Error: failed to resolve menuItem for type=${type}")
        }
        return foundItem
    }

    /**
     * Returns null if nothing was shown. Otherwise it returns true with the bottom bar item it was
     * forwarded to, or with null if the fragment was added here. The Boolean is always true.
     */
    fun selectProjectMenu(menu: com.zendelix.sdk.objects.project.menu.Menu): Pair<Boolean, MenuItem?>? {
        if (fragmentManager.isStateSaved) {
            return null
        }
        if (fragmentManager.isDestroyed) {
            return null
        }

        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val nextFragment = menuBar.createFragmentForMenu(menu) ?: return null
        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)

        if (menuBar.isMenuSupported(menu)) {
            // This item will be handled by the bottom menu bar:
            menuBar.findItemForMenu(menu)?.let { target ->
                val intent = Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM").also {
                    val args = nextFragment.arguments
                    if (args != null) {
                        it.putExtras(args)
                    }
                }
                return true to selectMenuItemWithIntent(target, intent)
            }
        }

        // The null tag makes currentItemId -1 while this fragment is shown.
        transaction.replace(containerId, nextFragment, null).addToBackStack(null)

        if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
            transaction.commit()
        }
        return true to null
    }

    /**
     * Sets the title and icon of the menu items of the given type
     */
    fun setItemTitleAndIcon(menuItemType: MainMenuType, newTitle: String?, newIcon: Drawable?) {
        menuBar.updateItems(menuItemType, newTitle, newIcon)
    }

    companion object
}
