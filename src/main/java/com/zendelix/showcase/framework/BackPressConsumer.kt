package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import app.extensions.canExecuteTransaction
import app.snippet.Logger2

/**
 * An interface to describe a fragment handling a back press event.
 */
interface BackPressConsumer {

    /**
     * @return true if this fragment has consumed the event and doesn't want it to
     * propagate to outer [BackPressConsumer]s.
     * Return false if the event should be consumed by another [BackPressConsumer].
     */
    fun onBackPressed(): Boolean

    companion object {

        /**
         * Call [BackPressDispatcher.handleBackPressed] to propagate the back press callback from
         * the [android.app.Activity], fragment, from which a child is asked for back press handling.
         */
        val dispatcher = BackPressDispatcher
    }

    object BackPressDispatcher {

        /**
         * The back press flow is as follows:
         *
         * 1. Find all the child fragments of `f` that implement [BackPressConsumer].
         * 2. Call [onBackPressed] on every fragment starting from the last one.
         * 3. If one fragment consumed the event -> quit and return true.
         * 4. If no fragment is consuming the event and `f` has back stack entries ->
         * pop the most recent transaction and return true.
         * 5. Return false if none of the given constellations are fulfilled.
         */
        fun handleBackPressed(f: Fragment): Boolean {
            Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed()")

            // Not added or no transaction possible: nothing is asked and false is returned.
            if (f.isAdded && f.canExecuteTransaction()) {
                // get all the child fragments of f which handle back presses
                val fragments = f.childFragmentManager.fragments.mapNotNull {
                    // Only direct children count. Deeper consumers are reached only if a child
                    // dispatches further itself.
                    return@mapNotNull if (it.parentFragment == f && it is BackPressConsumer) {
                        it
                    } else {
                        null
                    }
                }

                // call onBackPressed() on child fragments
                fragments.asReversed().forEach {
                    val consumed = it.onBackPressed()

                    if (consumed) {
                        Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed() child fragment consumed the back press")

                        return true
                    }
                }

                Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed() no child fragment consumed the back press")

                // These are checked again because a child's handler may have changed the
                // fragment's state. A fragment being removed does not touch its back stack.
                if (f.canExecuteTransaction() && !f.isRemoving && f.childFragmentManager.backStackEntryCount > 0) {
                    Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed() has back stack entries <- consumed the back press")
                    // After this call the press is always reported as consumed.
                    f.childFragmentManager.popBackStack()
                    return true
                }
            }

            return false
        }
    }
}
