package app.snippet

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Watches the back stack of a fragment's child fragment manager and reports each change with the name of the
 * top entry and the entry count, before and after.
 */
abstract class FragmentTagHelper(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {

    private var previousName: String? = null
    private var previousCount = 0

    override fun onBackStackChanged() {
        if (!fragment.isAdded) return
        val manager = fragment.childFragmentManager
        val name = getTopFragmentTag(manager)
        val count = manager.backStackEntryCount
        onBackStackEvent(name, previousName, count, previousCount)
        onTagChanged(name, previousName, count, previousCount)
        previousName = name
        previousCount = count
    }

    open fun onBackStackEvent(name: String?, previousName: String?, backStackEntryCount: Int, previousBackStackEntryCount: Int) {}

    open fun onTagChanged(tag: String?, previousTag: String?, backStackCount: Int, previousBackStackCount: Int) {}

    companion object {
        /** The name of the top back stack entry, or null when the back stack is empty. */
        @JvmStatic
        fun getTopFragmentTag(manager: FragmentManager): String? {
            val count = manager.backStackEntryCount
            return if (count == 0) null else manager.getBackStackEntryAt(count - 1).name
        }
    }
}
