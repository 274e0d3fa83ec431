package app.extensions

import androidx.fragment.app.Fragment

/** [Fragment.canExecuteTransaction] for callers that pass the fragment. */
internal fun canExecuteTransaction(fragment: Fragment): Boolean = fragment.canExecuteTransaction()
