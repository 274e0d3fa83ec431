package com.zendelix.showcase.framework

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import app.ui.OaxFragment
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapContentFragment
import com.zendelix.showcase.map.MapFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import mainmenu.PaddingState
import app.snippet.LayoutHelper

/**
 * Base class for all view-based fragments which contain a Toolbar.
 *
 * This class also hosts the map fragment and allows access to it.
 */
open class ToolbarFragment : OaxFragment(), MapFragment.MapOverlayListener, BaseFragment.BaseFragmentListener {

    /**
     * Activity delegate which provides the bottom padding of the fragment view.
     */
    @BaseFragment.Delegate(delegation = BaseFragment.Delegate.DelegationTarget.ACTIVITY, mandatory = true)
    private var paddingProvider: PaddingProvider? = null

    /**
     * Provider which gives access to the map fragment.
     */
    @BaseFragment.Delegate(delegation = BaseFragment.Delegate.DelegationTarget.ACTIVITY, mandatory = true)
    private var mapHandler: MapHandler? = null

    /**
     * Delegate which is informed when this fragment changes.
     */
    @BaseFragment.Delegate
    private var fragmentHost: BaseFragment.BaseFragmentListener? = null
    private var bottomBarItem = false
    private var title: String? = null
    private lateinit var handler: Handler
    private var insetsHandled = false
    private var stateChangedConfiguration = false

    /** The application toolbar */
    var toolbar: Toolbar? = null
        private set

    /**
     * Allows subclasses to mark the insets as handled on their own.
     */
    protected fun markInsetsHandled(view: View) {
        insetsHandled = true
    }

    /**
     * Hook method to inspect the intent data. Called when the fragment is resumed.
     *
     * @param intentData The data associated with the intent
     * @return true in case the data was handled, false otherwise
     */
    open fun handleIntentData(intentData: Bundle): Boolean {
        return false
    }

    /**
     * Hook method for subclasses. Does nothing by default.
     */
    open fun onPrepare() {}

    /**
     * Hook method for subclasses to handle menu clicks. Can be overridden and
     * just delegates to the OoiNavigator by default.
     *
     * @param menuItem The clicked menu item.
     * @return `true` if the action was completed and `false` otherwise.
     *
     * @see OoiNavigator.handleMenuItem
     */
    protected open fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return OoiNavigator.handleMenuItem(this, menuItem)
    }

    /**
     * Subclasses should return false here if they don't use the default toolbar.
     */
    open fun hasToolbar(): Boolean {
        return true
    }

    /**
     * @return true, if the fragment is a direct child of the activity's
     * main view. This will return false when the fragment is embedded.
     */
    val isInMainContainer: Boolean
        get() = (view?.parent as? ViewGroup)?.id == R.id.main_fragment_container

    fun getHandler(): Handler {
        return handler
    }

    fun getStateChangedConfiguration(): Boolean {
        return stateChangedConfiguration
    }

    fun getMapHandler(): MapHandler? {
        return mapHandler
    }

    /**
     * Subclasses can override this method to specify the MapConfig that they would like to display.
     * By default the default MapConfig is returned.
     */
    open fun createMapConfig(): MapConfig {
        return MapConfig.defaultConfig(activity)
    }

    fun getTitle(): String? {
        return title
    }

    override fun onShowMap() {
        // Posted rather than run directly. showMapFragment re-checks canExecuteTransaction and
        // isResumed when the runnable runs, so a callback that arrives while the fragment is
        // paused adds nothing. Each accepted call pushes one MapContentFragment onto the child
        // back stack.
        handler.post { showMapFragment(this) }
    }

    override fun onHideMap() {
        // Pops the top child back stack entry, which is normally the MapContentFragment added by
        // onShowMap. It is deferred and re-checked the same way.
        handler.post { popChildFragment(this) }
    }

    fun getPaddingProvider(): PaddingProvider? {
        return paddingProvider
    }

    /**
     * Disables interaction with the map on the activity level.
     */
    open fun disableMapInteraction() {
        if (mapHandler != null) {
            mapHandler!!.setInteractionEnabled(false)
        }
    }

    /**
     * Whether the fragment is shown as a bottom-bar item. Subclasses may override this.
     */
    open val isBottomBarItem: Boolean
        get() = bottomBarItem


    /**
     * Overriden in subclasses if the given fragment should be ignored from further padding alignment.
     */
    protected open val shouldSkipPadding: Boolean
        protected get() = false


    fun applyToolbarMenu(toolbar: Toolbar?, @IdRes menuItemId: Int) {
        this.toolbar = toolbar
        LayoutHelper.hideMenuItem(toolbar, menuItemId)
    }

    /**
     * Hides the keyboard, updates the padding of fragments in the main container
     * and informs the host about the change.
     */
    open fun onToolbarUpdate() {
        hideKeyboard()
        // Padding and child popping only concern fragments directly in the main container. The
        // host is notified in every case, embedded or not.
        if (isInMainContainer) {
            if (isBottomBarItem) {
                paddingProvider?.clearPadding()
            } else {
                delegate?.popChildFragments()
            }
        }
        fragmentHost?.onChildFragmentChanged(this)
    }

    @JvmOverloads
    protected fun setupToolbar(toolbar: Toolbar?, createDefaultMenuItemClickHandler: Boolean = true) {
        this.toolbar = toolbar
        if (createDefaultMenuItemClickHandler) {
            LayoutHelper.setupFragmentToolbar(this, toolbar, title) { menuItem: MenuItem -> onMenuItemSelected(menuItem) }
        } else {
            LayoutHelper.setupFragmentToolbar(this, toolbar, title)
        }
    }

    fun setToolbarNavigation(toolbar: Toolbar?, @IdRes menuItemId: Int) {
        this.toolbar = toolbar
        LayoutHelper.showMenuItem(toolbar, menuItemId)
    }

    fun withMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        if (!canExecuteTransaction(this)) {
            return
        }
        // Without a map handler no listener is registered, and the callback never fires.
        if (mapHandler != null) {
            mapHandler!!.addInteractionListener(object : ResultListener<MapBoxFragment.MapInteraction> {
                override fun onResult(interaction: MapBoxFragment.MapInteraction) {
                    // Checked again at callback time, because the map can report an interaction
                    // long after registration. Nothing is delivered once transactions can no
                    // longer run.
                    if (!canExecuteTransaction(this@ToolbarFragment)) {
                        return
                    }
                    listener.onResult(interaction)
                }
            })
        }
    }

    open fun setSubtitle(subtitle: String?) {
        toolbar?.setSubtitle(subtitle)
    }

    protected open fun setTitle(title: String?) {
        this.title = title
        if (toolbar != null) {
            toolbar!!.title = title
        }
        // Also stored in the arguments, which the framework keeps with the fragment. The title
        // therefore survives recreation. It is not stored when there are no arguments.
        arguments?.putString("module_title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the main looper, so posted work runs on the UI thread whichever thread calls
        // onShowMap or onHideMap.
        handler = Handler(Looper.getMainLooper())
        // This is true only when the saved state was written during a configuration change (see
        // onSaveInstanceState). It is false on first creation.
        stateChangedConfiguration =
            savedInstanceState != null && savedInstanceState.getBoolean(ToolbarFragment.STATE_CHANGED_CONFIGURATION)
        // Missing arguments or a missing key both mean "not a bottom-bar item".
        bottomBarItem = arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false
        title = LayoutHelper.getModuleTitle(this)
        insetsHandled = false

        // Every child back stack change, push or pop, runs setupToolbar again on the current
        // toolbar with the stored title. This pass does not install the default menu click
        // handler.
        childFragmentManager.addOnBackStackChangedListener { restoreToolbar(this@ToolbarFragment) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every runnable posted through handler (map show/hide, bottom padding), so none of
        // them runs against a destroyed fragment.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        val intentData = arguments?.getBundle("intent_data")
        if (intentData != null) {
            if (handleIntentData(intentData)) {
                // Intent data is removed only once a subclass handles it. Unhandled data is
                // offered again on every resume.
                arguments?.remove("intent_data")
            }
        }
        if (isInMainContainer) {
            // Deferred to a later main-loop pass. applyBottomPadding reads the provider and view
            // at that time and skips if the view is gone.
            handler.post { applyBottomPadding(this@ToolbarFragment) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val activity = activity
        // Records whether the activity is being recreated for a configuration change. onCreate
        // reads it back into stateChangedConfiguration.
        outState.putBoolean(STATE_CHANGED_CONFIGURATION, activity?.isChangingConfigurations ?: false)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LayoutHelper.allowForceDarkAppBar(view.findViewById<AppBarLayout>(R.id.app_bar))
        // Only fragments directly in the main container fit system windows. requestApplyInsets is
        // called only when the flag actually changes, so insets are dispatched again with the new
        // setting.
        if (view.fitsSystemWindows != isInMainContainer) {
            view.fitsSystemWindows = isInMainContainer
            view.requestApplyInsets()
        }
    }

    override fun onChildFragmentChanged(fragment: BaseFragment) {
        if (!canExecuteTransaction(this)) {
            return
        }
        // Any child change pops one entry from this fragment's child back stack. Nothing is popped
        // when canExecuteTransaction rejects this fragment.
        childFragmentManager.popBackStack()
    }

    /**
     * This interface gives access to the map fragment and allows subclasses to add listeners.
     */
    interface MapHandler {
        fun setMapAccessibility(accessible: Boolean)
        fun runOnMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>)
        fun setInteractionEnabled(enabled: Boolean) = setMapAccessibility(enabled)
        fun addInteractionListener(listener: ResultListener<MapBoxFragment.MapInteraction>) = runOnMapInteraction(listener)
        fun runWithMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>) = runOnMapInteraction(listener)
        fun withInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>) = runOnMapInteraction(listener)
        fun isMapReady(): Boolean
        fun addMapListener(listener: MapFragment.MapFragmentListener?)
        fun removeMapListener(listener: MapFragment.MapFragmentListener?)
        fun setProgressVisible(visible: Boolean)
        fun refresh()
    }

    /**
     * Provides the bottom padding state which is applied to fragments in the main container.
     * The current [PaddingState] is queried by calling [update].
     */
    interface PaddingProvider {
        fun update(): PaddingState?

        /**
         * Clears the current padding.
         */
        fun clearPadding()
    }

    companion object {
        private fun restoreToolbar(fragment: ToolbarFragment) {
            // false: the default menu click handler is not installed again.
            fragment.setupToolbar(fragment.toolbar, false)
        }

        private fun showMapFragment(target: ToolbarFragment) {
            if (canExecuteTransaction(target) && target.isResumed) {
                // Added without a container view and with a null tag. The back stack entry lets
                // popChildFragment or Back remove it.
                target.childFragmentManager.beginTransaction().add(MapContentFragment(), null).addToBackStack(null).commit()
            }
        }

        private fun popChildFragment(target: ToolbarFragment) {
            if (canExecuteTransaction(target) && target.isResumed) {
                target.childFragmentManager.popBackStack()
            }
        }

        private fun applyBottomPadding(target: ToolbarFragment) {
            val paddingProvider = target.paddingProvider
            if (paddingProvider != null) {
                val paddingState = paddingProvider.update()
                if (paddingState != null) {
                    val view = target.view
                    if (view != null && paddingState.isEnabled && !target.shouldSkipPadding) {
                        // Only the bottom padding changes; start, top and end are kept. Skipped
                        // when there is no provider, no state, a disabled state, no view, or the
                        // subclass opts out.
                        view.setPadding(view.paddingStart, view.paddingTop, view.paddingEnd, paddingState.bottom)
                    }
                }
            }
        }

        private const val STATE_CHANGED_CONFIGURATION = "state_changed_configuration"
    }
}
