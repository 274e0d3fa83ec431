package utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Reports changes of [fragment]'s child back stack with the names of the top entry before and
 * after the change and the entry counts.
 */
abstract class BackStackListener(private val fragment: Fragment) {

    abstract fun onBackStackChanged(currentEntryName: String?, previousEntryName: String?, entryCount: Int, previousEntryCount: Int)

    /**
     * A listener for the child fragment manager that passes on only the changes where the top
     * entry before or after the change is named [tag], and the change that empties the back stack.
     */
    fun forTag(tag: String): FragmentManager.OnBackStackChangedListener {
        var previousName: String? = topEntryName()
        var previousCount = fragment.childFragmentManager.backStackEntryCount
        return FragmentManager.OnBackStackChangedListener {
            val currentName = topEntryName()
            val currentCount = fragment.childFragmentManager.backStackEntryCount
            val lastName = previousName
            val lastCount = previousCount
            previousName = currentName
            previousCount = currentCount
            if (currentName == tag || lastName == tag || currentCount == 0) {
                onBackStackChanged(currentName, lastName, currentCount, lastCount)
            }
        }
    }

    private fun topEntryName(): String? {
        val manager = fragment.childFragmentManager
        val count = manager.backStackEntryCount
        return if (count > 0) manager.getBackStackEntryAt(count - 1).name else null
    }
}
