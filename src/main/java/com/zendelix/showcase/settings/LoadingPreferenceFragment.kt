/*
 * Serves as a base class for preference screens: it wraps the preference list in a FrameLayout
 * with a centered loading indicator that showProgress toggles. It also runs its own
 * LifecycleOwner, fed from the fragment callbacks, from onViewCreated to onDestroyView. Each
 * destroyed view gets a fresh owner, so observers attached through getLifecycleOwner live for one
 * view only.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.views.LoadingStateView
import app.dialog.BaseDialogFragment2
import app.extensions.canExecuteTransaction

open class LoadingPreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Null until onCreateView has run. Subclasses can read it but not replace it.
     */
    var loadingView: LoadingStateView? = null
        private set
    private var contentView: View? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Starts with an empty screen for subclasses to fill.
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps the list built by the superclass so showProgress can hide and show it.
        contentView = super.onCreateView(inflater, container, savedInstanceState)

        // The loading view is added second, so it draws on top of the list.
        return FrameLayout(requireContext()).apply {
            addView(contentView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            loadingView = LoadingStateView(context)
            addView(loadingView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER })

            // Disable item animations
            listView.itemAnimator?.apply {
                // listView already exists because super.onCreateView has run. If there is no
                // animator, this block is skipped.
                addDuration = 0L
                changeDuration = 0L
                removeDuration = 0L
                moveDuration = 0L
            }
        }
    }

    override fun onDestroyView() {
        // The old registry gets ON_DESTROY, which removes lifecycle-aware observers. The fresh
        // holder starts at INITIALIZED for the next view.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        lifecycleOwner = LifecycleHolder()

        super.onDestroyView()
    }

    override fun onPause() {
        // Pause and stop go out before super, while start and resume go out after it, in the same
        // order as the fragment's own transitions.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ON_CREATE is sent only once the view exists, so observers never run without a view.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    private var lifecycleOwner : LifecycleHolder = LifecycleHolder()

    private class LifecycleHolder : LifecycleOwner {
        private val registry = LifecycleRegistry(this)

        override fun getLifecycle(): LifecycleRegistry {
            return registry
        }
    }

    /**
     * Each onDestroyView replaces the returned owner, so callers should fetch it once per view
     * rather than keep it.
     */
    public fun getLifecycleOwner(): LifecycleOwner {
        return lifecycleOwner
    }

    fun showDialogFragment(dialogFragment: BaseDialogFragment2, tag: String?) {
        if (!canExecuteTransaction(this)) {
            return
        }

        // A null tag always shows the dialog. With a tag, an existing fragment under that tag
        // stops a duplicate.
        if (tag == null || childFragmentManager.findFragmentByTag(tag) == null) {
            dialogFragment.show(childFragmentManager, tag)
        }
    }

    fun showProgress(showProgress: Boolean) {
        if (showProgress) {
            // INVISIBLE, unlike GONE, keeps the list laid out while the loader is shown. The safe
            // calls make this a no-op before onCreateView.
            contentView?.visibility = View.INVISIBLE
            loadingView?.setState(LoadingStateView.LoadingState.BUSY)
        } else {
            contentView?.visibility = View.VISIBLE
            loadingView?.setState(LoadingStateView.LoadingState.IDLE)
        }
    }
}
