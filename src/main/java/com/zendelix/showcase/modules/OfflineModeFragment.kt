/*
 * Shows the offline-mode settings screen: two switches that persist offline mode and an
 * offline-rectangle option through OfflineSettings, a button that opens the new-offline-map
 * download flow, and two stacked snippet galleries listing saved maps and saved content. Whether
 * the offline actions are allowed is decided asynchronously by MembershipGates, combined with the
 * pro-upgrade setting and the destination and offline resource flags. A DownloadProgressReceiver
 * built in onCreate is registered in onResume and unregistered in onPause; progress broadcasts
 * raise an indefinite snackbar, and success, failure or cancel dismiss it. Header taps in either
 * gallery open OfflineDownloadFragment for maps or for content, told apart by the transaction
 * tags.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineManager.OfflineType
import com.zendelix.showcase.offline.SaveOfflineService
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import androidx.annotation.Keep
import app.avalanche.KnowledgePageFragment
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.offline2.DownloadProgressReceiver
import app.offline2.OfflineSettings
import app.quadelia.EmptyStateModel
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import formatting.TextFormatter
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import purchase.PurchaseSettings
import app.snippet.LayoutHelper
import app.snippet.Logger2

/**
 * Acts as the header listener for both galleries and as the item-click listener for their lists;
 * these callbacks are handled at the end of the class.
 */
class OfflineModeFragment : ToolbarFragment(),
    SnippetGalleryFragment.HeaderListener,
    SnippetListFragment.ItemClickListener {

    /**
     * Set in onCreate, which the lifecycle runs before onCreateView and before any switch listener
     * can fire, so later reads never see it uninitialised.
     */
    private lateinit var offlineSettings: OfflineSettings
    /**
     * The same instance is registered in onResume and unregistered in onPause, so both calls must
     * refer to this one object.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * These view fields are nullable and read only through safe calls, so a layout lacking one of
     * these views just skips the steps that touch it.
     */
    private var offlineRectangleHint: TextView? = null
    private var offlineRectangleSwitch: SwitchMaterial? = null
    private var offlineModeSwitch: SwitchMaterial? = null
    private var newOfflineMapButton: Button? = null

    /**
     * Kept between progress events so a snackbar that is already shown is reused, and so the
     * receiver callbacks and onResume can dismiss it.
     */
    private var snackbar: Snackbar? = null

    companion object {
        @Keep
        @JvmStatic
        fun newInstance(): OfflineModeFragment {
            // Passing the title through the arguments bundle lets it survive fragment recreation,
            // which constructor parameters would not.
            val args = Bundle().apply {
                putInt("module_title_id", R.string.offline_mode)
            }

            return OfflineModeFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        offlineSettings = OfflineSettings(requireContext())
        // LocalBroadcastManager delivers on the main thread, so these callbacks may touch the
        // snackbar and views directly.
        broadcastReceiver = object : DownloadProgressReceiver() {
            override fun onDownloadSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadFail(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadCancel(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            // Every progress broadcast lands here, but showSaveOfflineProgress creates a snackbar
            // only when none is showing, so repeated events do not stack snackbars.
            override fun onDownloadProgress(downloadState: DownloadState) {
                showSaveOfflineProgress()
            }
        }

        // analytics
        if (!getStateChangedConfiguration()) {
            // Sent from onCreate, so the impression follows fragment creation rather than each
            // view creation or resume.
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.OFFLINE_MODE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(AppR.layout.fragment_offline_mode_module, inflater, container)

        val toolbar = layout.findView<Toolbar>(AppR.id.toolbar)

        setupToolbar(toolbar)

        // The pro badge is added only when destination_app__enabled is false and the toolbar was
        // actually found.
        if (!resources.getBoolean(R.bool.destination_app__enabled) && toolbar != null) {
            toolbar.addView(ImageView(toolbar.context).apply {
                setImageResource(AppR.drawable.ic_pro_app_bar_24dp)
            })
        }

        offlineRectangleHint = layout.findView(AppR.id.offline_map_rectangle_hint)

        offlineModeSwitch = layout.findView(AppR.id.offline_mode_active)
        // Checked states are set before any listener is attached, so restoring them neither writes
        // back to OfflineSettings nor starts an access check.
        offlineModeSwitch?.isChecked = offlineSettings.isOfflineModeEnabled()

        offlineRectangleSwitch = layout.findView(AppR.id.offline_mode_rectangle_active)
        // The rectangle option is offered only while offline mode is switched on.
        offlineRectangleSwitch?.isVisible = offlineModeSwitch?.isChecked == true

        offlineRectangleSwitch?.isChecked = offlineSettings.isOfflineRectangleEnabled()

        // The hint here follows only the rectangle switch; that is enough because this switch can
        // be toggled only while it is visible, which needs offline mode on.
        offlineRectangleSwitch?.setOnCheckedChangeListener { _, isChecked ->
            offlineSettings.setOfflineRectangleEnabled(isChecked)
            offlineRectangleHint?.isVisible = isChecked
        }

        // Both switches must be on; for example, with rectangle saved as on but offline mode off,
        // the hint stays hidden.
        offlineRectangleHint?.isVisible =
            offlineRectangleSwitch?.isChecked == true && offlineModeSwitch?.isChecked == true

        // A named listener class is used so it can detach and reattach itself when it has to reset
        // the switch.
        offlineModeSwitch?.setOnCheckedChangeListener(OfflineModeCheckedListener(this))

        newOfflineMapButton = layout.findView(AppR.id.button_new_offline_map)
        // Hidden until the first access result arrives, so the button never appears before the
        // decision.
        newOfflineMapButton?.isVisible = false

        // Because && binds tighter than ||, the button shows when access is granted, when pro
        // upgrades are enabled, or when both the destination and offline flags are true.
        withMapInteraction { mapInteraction ->
            MembershipGates.observeOfflineAccess(this) { hasAccess ->
                newOfflineMapButton?.isVisible = hasAccess
                        || PurchaseSettings.isProUpgradesEnabled(requireContext())
                        || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)
            }
        }

        // Each tap asks for access again. The gate passes with access, with both destination and
        // offline flags, or with a loaded project; the download then also needs the project cached
        // or loaded. Example: no access, flags off, project loaded, so the gate passes and the
        // download opens.
        newOfflineMapButton?.setOnClickListener {
            withMapInteraction {
                MembershipGates.observeOfflineAccess(this) { hasAccess ->
                    if (hasAccess
                        || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)
                        || it.isProjectLoaded()
                    ) {
                        if (it.isProjectCached() || it.isProjectLoaded()) {

                            // The toolbar update runs before the download activity is started.
                            onToolbarUpdate()

                            startActivity(
                                IntentFactory.createDownloadNewMapIntent(
                                    requireContext()
                                )
                            )

                        } else {
                            Toast.makeText(
                                requireContext(),
                                requireContext().getString(R.string.map_download_aerial_not_available),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
                        OoiNavigator.showKnowledgeConfig(
                            this,
                            KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE)
                        )
                    } else {
                        Logger2.warn(
                            javaClass.getName(),
                            "Users should not have the UI option to download items, please check this!"
                        )
                    }
                }
            }
        }

        // The findFragmentById check stops the galleries from being added a second time when the
        // child fragment manager has already restored them after recreation.
        if (canExecuteTransaction() && childFragmentManager.findFragmentById(AppR.id.fragment_container) == null) {
            // The maps list and the content list differ in their two setDataSourceTypes flags,
            // which are swapped between them; both show at most three items and use their own
            // empty-state text.
            val mapsFragment = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setNestedScrolling(false)
                .setDataSourceTypes(false, true, 2500)
                .setMaxVisibleItems(3)
                .setEmptyViewConfiguration(
                    EmptyStateModel.newBuilder()
                        .setImageRes(AppR.drawable.tours_empty)
                        .setText(getString(R.string.message_no_offline_maps_yet)).build()
                )

            // The gallery wraps the list with a title, an icon, the item count as subtitle and a
            // header button, whose tap reaches onHeaderButtonClick.
            val mapGallery =
                SnippetGalleryFragment.createBuilder().setTitle(getString(R.string.offline_maps))
                    .setTitleIconResId(AppR.drawable.ic_map).setShowCountAsSubtitle(true)
                    .setUseLargeHeaderPadding(true).setShowHeaderButton(true)
                    .setOptions(mapsFragment).build()

            val contentFragment = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setNestedScrolling(false)
                .setDataSourceTypes(true, false, 2500)
                .setMaxVisibleItems(3)
                .setEmptyViewConfiguration(
                    EmptyStateModel.newBuilder()
                        .setImageRes(AppR.drawable.tours_empty)
                        .setText(getString(R.string.tours_no_content)).build()
                )

            val contentGallery =
                SnippetGalleryFragment.createBuilder().setTitle(getString(R.string.offline_content))
                    .setTitleIconResId(AppR.drawable.ic_offline).setShowCountAsSubtitle(true)
                    .setUseLargeHeaderPadding(true).setShowHeaderButton(true)
                    .setOptions(contentFragment).build()

            // These tags must match the ones checked in onHeaderButtonClick. Both galleries stack,
            // maps above content, in one vertical container.
            childFragmentManager.beginTransaction()
                .add(AppR.id.fragment_container, mapGallery, "offline_maps_fragment")
                .add(AppR.id.fragment_container, contentGallery, "offline_content_fragment")
                .commit()
        }

        markInsetsHandled(layout.findView(AppR.id.fragment_container))

        return layout.view
    }

    /**
     * Paired with onResume, this keeps the receiver registered only while the fragment is resumed,
     * so download events are missed while it is paused.
     */
    override fun onPause() {
        super.onPause()

        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            broadcastReceiver,
            DownloadProgressReceiver.downloadActionFilter()
        )
        // Only when SaveOfflineService reports that it is running is it sent an intent with
        // broadcast_progress set to true; otherwise a leftover snackbar is dismissed, because a
        // finish event sent while the receiver was unregistered never arrived to close it.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(
                    requireContext(),
                    SaveOfflineService::class.java
                ).putExtra("broadcast_progress", true)
            )
        } else {
            snackbar?.dismiss()
        }
    }

    /**
     * A nested class may read the fragment's private fields, so it reaches the switches and
     * settings through this reference.
     */
    private class OfflineModeCheckedListener(
        private val fragment: OfflineModeFragment
    ) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // Visibility changes take effect at once; the setting itself is saved only after the
            // asynchronous access result arrives.
            fragment.offlineRectangleSwitch?.isVisible = isChecked
            fragment.offlineRectangleHint?.isVisible =
                fragment.offlineRectangleSwitch?.isChecked == true && isChecked

            fragment.withMapInteraction { mapInteraction ->
                handleOfflineToggle(
                    isChecked,
                    mapInteraction
                )
            }
        }

        private fun handleOfflineToggle(
            isChecked: Boolean,
            mapInteraction: MapBoxFragment.MapInteraction
        ) {
            // Order of cases: write the setting if allowed, else show the help page and reset the
            // switch, else only log. Example: no access, no loaded project, flags false, pro
            // upgrades on, so the help page opens, the switch returns to off and nothing is saved.
            MembershipGates.observeOfflineAccess(fragment) { hasAccess ->
                val isDestinationApp = fragment.resources.getBoolean(R.bool.destination_app__enabled)
                val isOfflineEnabled = fragment.resources.getBoolean(R.bool.offline__enabled)

                if ((hasAccess
                            || mapInteraction.isProjectLoaded()
                            || isDestinationApp && isOfflineEnabled)
                ) {
                    fragment.offlineSettings.setOfflineModeEnabled(isChecked)
                } else if (PurchaseSettings.isProUpgradesEnabled(fragment.requireContext())) {
                    OoiNavigator.showKnowledgeConfig(
                        fragment,
                        KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE)
                    )

                    // reset the switch without triggering this listener again
                    fragment.offlineModeSwitch?.setOnCheckedChangeListener(null)
                    fragment.offlineModeSwitch?.isChecked = false
                    // Here this is the listener instance itself, so the same object is attached
                    // again.
                    fragment.offlineModeSwitch?.setOnCheckedChangeListener(this)
                } else {
                    // In this branch the setting is not written and the switch keeps the state the
                    // user gave it.
                    Logger2.warn(
                        javaClass.getName(),
                        "Users should not have the UI option to download items, please check this!"
                    )
                }
            }
        }
    }

    private fun showSaveOfflineProgress() {
        // Progress events can arrive after the view is destroyed; with no view there is nothing to
        // anchor a snackbar to.
        val parent = view ?: return

        // A new snackbar is made only when there is none yet or the previous one is no longer
        // shown; a visible one is left as it is.
        if (snackbar == null || snackbar?.isShown() != true) {
            snackbar = Snackbar
                .make(
                    parent,
                    TextFormatter.text(requireContext(), R.string.map_save_offline_in_progress)
                        .build(),
                    Snackbar.LENGTH_INDEFINITE
                )
                .setAction(R.string.details) { openOfflineSettings(it) }

            snackbar?.let {
                LayoutHelper.setSnackbarColors(
                    it,
                    R.color.oa_white,
                    R.color.oa_white
                )
            }

            snackbar?.show()
        }
    }

    /**
     * Reached from the snackbar's details action and opens the offline dialog activity.
     */
    private fun openOfflineSettings(view: View?) {
        startActivity(IntentFactory.createOfflineDialogIntent(requireContext()))
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        // These tags must match the ones given in the transaction in onCreateView; any other tag,
        // or a null delegate, leads to no navigation.
        when (fragment.tag) {
            "offline_maps_fragment" -> delegate?.showFragment(
                OfflineDownloadFragment.create(
                    requireContext(),
                    OfflineType.MAP
                ),
                null
            )
            "offline_content_fragment" -> delegate?.showFragment(
                OfflineDownloadFragment.create(
                    requireContext(),
                    OfflineType.OOI
                ),
                null
            )
        }
    }

    /**
     * Large header button taps have no effect on this screen.
     */
    override fun onLargeButtonClick(fragment: SnippetGalleryFragment?) {
    }

    /**
     * The list fragment, not this fragment, is passed as the origin when opening the tapped
     * snippet.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }
}
