/*
 * Guards against fragment transactions that would fail once state is saved or a manager is
 * destroyed. The readiness check also requires the fragment to be added and its view to exist.
 */
package app.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Both the fragment's own state and its child manager must still allow commits.
 */
internal fun Fragment.canExecuteTransaction(): Boolean = context != null &&
        !isDetached &&
        !isStateSaved &&
        !childFragmentManager.isDestroyed &&
        !childFragmentManager.isStateSaved


internal fun FragmentActivity.canExecuteTransaction(): Boolean = !(
        isDestroyed ||
        supportFragmentManager.isDestroyed ||
        supportFragmentManager.isStateSaved
        )

/**
 * Added, with its view created, and able to run transactions.
 */
internal fun Fragment.isFragmentReady(): Boolean = isAdded && view != null && canExecuteTransaction()
