/*
 * Shows a fullscreen transparent dialog holding a speed-dial button whose mini buttons are built
 * from a menu resource, and reports the picked item by local broadcast. Callers build it through
 * newInstance, which packs every option into the arguments bundle. onCreate inflates the menu and
 * hides listed items, then onCreateView lays out the button, adds one mini button per visible item
 * and fades everything in. A mini-button click sends the item id through
 * SpeedDialItemReceiver.createIntent and dismisses the dialog, while the close button and the
 * background only dismiss it.
 */
package com.zendelix.showcase.framework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.binding.LayoutHolder
import com.zendelix.showcase.framework.views.SpeedDialFabButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.BaseDialogFragment2
import app.menu.PopupMenuWrapper
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.getGoldenWidth
import app.snippet.LayoutHelper.isDualPane
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isSplitScreen

class SpeedDialFragment : BaseDialogFragment2() {

    private lateinit var menu: Menu
    private var fab: SpeedDialFabButton? = null
    private var touchGuard: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // Arguments are mandatory, so this throws before any view exists; a bundle without the
        // menu key still passes and yields 0 from getInt.
        val args = arguments ?: throw IllegalArgumentException("Must not be started without menu parameter")

        @MenuRes val menuRes = args.getInt(ARGUMENT_MENU_RESOURCE)
        // The menu is inflated once here and reused by onCreateView, which assumes this lateinit
        // field is already set.
        menu = PopupMenuWrapper(requireContext()).inflate(menuRes).menu

        // Ids with no matching item are ignored, because findItem returns null and the safe call
        // skips them.
        val hiddenItems = arguments?.getIntArray(ARGUMENT_HIDDEN_ITEM_IDS)
        if (hiddenItems != null) {
            for (hiddenId in hiddenItems) {
                val hiddenItem = menu.findItem(hiddenId)
                hiddenItem?.isVisible = false
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_speed_dial, inflater, container)

        fab = holder.findView(R.id.fab)
        fab?.setFabImageResource(R.drawable.ic_clear_group_a_24dp)
        fab?.setOnClickListener { onCloseClicked(this, it) }

        // Set custom margins if applicable
        @Suppress("ArrayInDataClass") val margins = arguments?.getIntArray(ARGUMENT_CUSTOM_MARGINS)
        // The margin array is read as start, top, end, bottom and needs at least four values; in
        // right-to-left layouts start and end swap, so [16, 8, 24, 0] becomes left 24 and right
        // 16.
        when (val layoutParams = fab?.layoutParams) {
            is ViewGroup.MarginLayoutParams -> if (margins != null) {
                val isRtl = requireContext().resources.getBoolean(com.zendelix.navigation.R.bool.is_right_to_left)
                if (isRtl) {
                    layoutParams.setMargins(margins[2], margins[1], margins[0], margins[3])
                } else {
                    layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3])
                }
                // Assigning the params back makes the view lay out again with the new margins.
                fab?.layoutParams = layoutParams
            }
        }

        // Adjust position for split screen if required
        fab?.let { fab ->
            if (ViewCompat.isLaidOut(fab) && !fab.isLayoutRequested) {
                // This runs only when the button already has a valid layout; otherwise the same
                // check is deferred to the listener below.
                val needsAdjustment = arguments?.getBoolean(ARGUMENT_ADJUST_FOR_SPLIT_SCREEN, false) ?: false
                if (requireActivity().isDualPane && needsAdjustment) {
                    val screenWidth = resources.displayMetrics.widthPixels
                    // With a 2000 px wide screen and a golden width of 1200 px, the offset is 800
                    // and the button shifts 800 px toward the left.
                    val offset = screenWidth - requireContext().getGoldenWidth()
                    this.fab?.translationX = -offset.toFloat()
                }
            } else {
                fab.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself first, so the shift is applied on the first
                        // layout pass only and does not stack up on later passes.
                        v.removeOnLayoutChangeListener(this)
                        @Suppress("BooleanLiteralArgument")
                        val needsAdjustment = arguments?.getBoolean(ARGUMENT_ADJUST_FOR_SPLIT_SCREEN, false) ?: false
                        if (requireActivity().isDualPane && needsAdjustment) {
                            val screenWidth = resources.displayMetrics.widthPixels
                            val offset = screenWidth - requireContext().getGoldenWidth()
                            this@SpeedDialFragment.fab?.translationX = -offset.toFloat()
                        }
                    }
                })
            }
        }

        // Handle touches in background
        touchGuard = holder.findView(R.id.view_touch_guard)
        touchGuard?.setOnClickListener { onTouchGuardClicked(this, it) }

        // Handle layout
        if (requireContext().isLandscape && !requireActivity().isSplitScreen) {
            // The horizontal arrangement is used only in landscape when the activity is not in
            // split screen.
            fab?.switchToHorizontalLayout()
        }

        // Create menu entries
        val menuItems = mutableListOf<MenuItem>()
        for (i in 0 until menu.size()) {
            menuItems.add(menu.getItem(i))
        }
        if (menuItems.size > 1) { // only if more than one items
            // Booleans compare false before true, so negating puts active items first; the sort is
            // stable, so menu order holds within each group, e.g. B, A(active), C becomes A, B, C.
            menuItems.sortWith(Comparator { a, b -> compareValues(!isActiveItem(a), !isActiveItem(b)) })
        }
        for (item in menuItems) {
            // Hidden items are dropped after sorting, so they never get a mini button.
            if (!item.isVisible) {
                continue
            }
            // Each mini button captures its own menu item, so a click reports that item's id.
            val miniFab = fab?.addMiniFab(item.title, item.icon, isActiveItem(item), true, isProItem(item)) { v -> onItemClicked(this, item, v) }
            // Mini buttons start transparent and flattened, then grow and fade in together.
            miniFab?.alpha = 0.0f
            miniFab?.scaleY = 0.0f
            miniFab?.animate()?.scaleY(1.0f)?.alpha(1.0f)?.start()
        }

        fab?.alpha = 0.0f
        fab?.animate()?.alpha(1.0f)?.start()

        return holder.view
    }

    /**
     * Rereads the id array from the arguments on every call and scans it linearly; a missing array
     * means no item is active.
     */
    private fun isActiveItem(menuItem: MenuItem): Boolean {
        val activeItems = arguments?.getIntArray(ARGUMENT_ACTIVE_ITEM_IDS)
        activeItems?.let {
            it.forEach { id ->
                if (id == menuItem.itemId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns false when no pro ids were passed, otherwise true if any id matches the item.
     */
    private fun isProItem(menuItem: MenuItem): Boolean {
        return arguments?.getIntArray(ARGUMENT_PRO_ITEM_IDS)?.any { id ->
            id == menuItem.itemId
        } ?: false
    }

    companion object SpeedDialFactory {

        private const val ARGUMENT_ADJUST_FOR_SPLIT_SCREEN = "adjust_for_split_screen"
        private const val ARGUMENT_MENU_RESOURCE = "menu_resource"
        private const val ARGUMENT_HIDDEN_ITEM_IDS = "hidden_item_ids"
        private const val ARGUMENT_CUSTOM_MARGINS = "custom_margins"
        private const val ARGUMENT_PRO_ITEM_IDS = "pro_item_ids"
        private const val ARGUMENT_ACTIVE_ITEM_IDS = "active_item_ids"

        /**
         * Null arrays are stored as null and read back as null, which every reader above treats as
         * "none"; the split-screen shift is enabled unless turned off.
         */
        @JvmStatic
        fun newInstance(
            adjustForSplitScreen: Boolean = true,
            @MenuRes menuResource: Int,
            @Suppress("ArrayInDataClass") customMargins: IntArray? = null,
            @IdRes hiddenItemIds: IntArray? = null,
            @IdRes proItemIds: IntArray? = null,
            @IdRes activeItemIds: IntArray? = null,
        ): SpeedDialFragment {
            val bundle = Bundle().apply {
                putBoolean(ARGUMENT_ADJUST_FOR_SPLIT_SCREEN, adjustForSplitScreen)
                putInt(ARGUMENT_MENU_RESOURCE, menuResource)
                putIntArray(ARGUMENT_HIDDEN_ITEM_IDS, hiddenItemIds)
                putIntArray(ARGUMENT_CUSTOM_MARGINS, customMargins)
                putIntArray(ARGUMENT_PRO_ITEM_IDS, proItemIds)
                putIntArray(ARGUMENT_ACTIVE_ITEM_IDS, activeItemIds)
            }
            return SpeedDialFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Both the close button and the background guard just dismiss, so nothing is broadcast.
         */
        private fun onCloseClicked(fragment: SpeedDialFragment, view: View) {
            fragment.dismiss()
        }

        private fun onTouchGuardClicked(fragment: SpeedDialFragment, view: View) {
            fragment.dismiss()
        }

        /**
         * Broadcasts the selected menu item and closes the dialog.
         */
        private fun onItemClicked(fragment: SpeedDialFragment, menuItem: MenuItem, view: View) {
            // Only receivers registered with LocalBroadcastManager in this process get the id; the
            // dialog closes after sending.
            LocalBroadcastManager.getInstance(fragment.requireContext()).sendBroadcast(SpeedDialItemReceiver.createIntent(menuItem.itemId))
            fragment.dismiss()
        }
    }

    /**
     * A broadcast receiver which captures the selected menu item of the [SpeedDialFragment].
     */
    abstract class SpeedDialItemReceiver : BroadcastReceiver() {
        /**
         * Subclasses get the selected id, or -1 when the intent carries no id extra.
         */
        abstract fun onItemSelected(@IdRes menuItemId: Int)
        override fun onReceive(context: Context, intent: Intent) {
            // Intents with any other action are ignored.
            if (ACTION_SPEED_DIAL_ITEM_SELECTED == intent.action) {
                onItemSelected(intent.getIntExtra(EXTRA_SELECTED_ITEM_ID, -1))
            }
        }

        companion object ReceiverCompanion {
            private const val ACTION_SPEED_DIAL_ITEM_SELECTED = "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED"
            private const val EXTRA_SELECTED_ITEM_ID = "selected_item_id"

            /**
             * Register a receiver with this filter on LocalBroadcastManager to receive the intents
             * sent by onItemClicked.
             */
            @JvmStatic
            fun createFilter(): IntentFilter {
                return IntentFilter().apply {
                    addAction(ACTION_SPEED_DIAL_ITEM_SELECTED)
                }
            }

            @JvmStatic
            fun createIntent(@IdRes menuItemId: Int): Intent {
                return Intent(ACTION_SPEED_DIAL_ITEM_SELECTED).apply {
                    putExtra(EXTRA_SELECTED_ITEM_ID, menuItemId)
                }
            }
        }
    }
}
