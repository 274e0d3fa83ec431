/*
 * Shows a list, with an optional map, of offline content for one OfflineType, and reports download
 * progress in a snackbar. The factory builds type-specific list options and arguments and stores
 * the type, which onCreate reads back before it creates a download broadcast receiver. That
 * receiver is registered in onResume and unregistered in onPause, so events are handled only while
 * the fragment is resumed. Progress events for the matching type show one indefinite snackbar, and
 * success, failure or cancel of any type dismisses it.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import annotations.FactoryMethod
import com.google.android.material.snackbar.Snackbar
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineManager.OfflineType
import com.zendelix.showcase.offline.offlineType
import com.zendelix.showcase.offline.SaveOfflineService
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.offline2.DownloadProgressReceiver
import formatting.TextFormatter
import app.menu.OoiNavigator
import app.overlay.PagerData
import app.quadelia.EmptyStateModel
import app.snippets.SnippetListFragment
import app.snippet.LayoutHelper

class OfflineDownloadFragment : MapListModuleFragment(), SnippetListFragment.ItemInteractionFilter {

    private var snackbar: Snackbar? = null

    private var downloadReceiver: BroadcastReceiver? = null

    private var offlineType: OfflineType? = null

    companion object OfflineDownloadFragmentFactory {

        @JvmStatic
        @FactoryMethod
        fun create(context: Context, type: OfflineType): OfflineDownloadFragment {
            // MAP lists offer no action menus, while OOI lists offer the delete menu. The two also
            // pass opposite flags to setDataSourceTypes. Both turn off swipe-to-refresh.
            val listBuilder = when (type) {
                OfflineType.MAP -> SnippetListFragment.newBuilder()
                    .clearActionMenus()
                    .setSwipeToRefresh(false)
                    .setDataSourceTypes(false, true, 2500)
                    .setEmptyViewConfiguration(
                        EmptyStateModel.newBuilder()
                            .setImageRes(AppR.drawable.ic_map_download_24dp)
                            .setText(context.getString(R.string.message_no_offline_maps_yet))
                            .build()
                    )

                OfflineType.OOI -> SnippetListFragment.newBuilder()
                    .setActionMenus(AppR.menu.delete_menu)
                    .setSwipeToRefresh(false)
                    .setDataSourceTypes(true, false, 2500)
                    .setEmptyViewConfiguration(
                        EmptyStateModel.newBuilder()
                            .setImageRes(AppR.drawable.ic_download_24dp)
                            .setText(context.getString(R.string.tours_no_content))
                            .build()
                    )
            }

            // The two branches differ only in the title string.
            val arguments = when (type) {
                OfflineType.MAP -> buildArguments(
                    context.getString(R.string.offline_maps),
                    false,
                    0,
                    arrayOf(NavigationViewItem.LIST),
                    listBuilder
                )

                OfflineType.OOI -> buildArguments(
                    context.getString(R.string.offline_content),
                    false,
                    0,
                    arrayOf(NavigationViewItem.LIST),
                    listBuilder
                )
            }
            // Stored as Serializable so that onCreate can read it back. If the value is absent or
            // of another type, offlineType becomes null.
            arguments.putSerializable("offline_type", type)

            val result = OfflineDownloadFragment()
            result.setArguments(arguments)
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.offlineType = arguments?.getSerializable("offline_type") as? OfflineType

        // Created here but registered only in onResume, so no events arrive before the fragment
        // resumes.
        downloadReceiver = object : DownloadProgressReceiver() {
            override fun onDownloadProgress(downloadState: DownloadState) {
                // Enum identity check. Progress for the other offline type is ignored, but the
                // three ending callbacks below dismiss the snackbar for any type.
                if (downloadState.offlineType === offlineType) {
                    showProgressSnackbar()
                }
            }

            override fun onDownloadSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadFail(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadCancel(downloadState: DownloadState) {
                snackbar?.dismiss()
            }
        }
    }

    /**
     * Returns null for MAP and also when offlineType is null.
     */
    override fun computeBoundingBox(pagerData: PagerData<OoiSnippet>): BoundingBox? {
        return if (offlineType === OfflineType.OOI) {
            super.computeBoundingBox(pagerData)
        } else {
            null // No bounding box for other offline types
        }
    }

    override fun onResume() {
        super.onResume()

        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(it, DownloadProgressReceiver.downloadActionFilter())
        }

        // While the service is running, this sends it an intent with "broadcast_progress" set to
        // true. Otherwise any snackbar left over from before is dismissed.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            )
        } else {
            snackbar?.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()

        // Mirrors the registration in onResume so that the receiver is attached only while the
        // fragment is resumed.
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    private fun showProgressSnackbar() {
        // Without a view there is nothing to anchor the snackbar to, so the event is dropped.
        val mapView = view ?: return

        // Progress events repeat, so this keeps later ones from stacking a new snackbar on top of
        // one that is already shown.
        if (snackbar?.isShown() == true) return

        // LENGTH_INDEFINITE keeps it visible until a success, failure or cancel broadcast, or an
        // onResume with the service stopped, dismisses it through this stored reference.
        snackbar = Snackbar
            .make(
                mapView,
                TextFormatter.from(requireContext(), R.string.map_save_offline_in_progress).build(),
                Snackbar.LENGTH_INDEFINITE
            )
            .setAction(R.string.details) {
                // The details action opens the offline dialog screen.
                startActivity(IntentFactory.createOfflineDialogIntent(requireContext()))
            }
            .also { stackbar ->
                LayoutHelper.setSnackbarColors(stackbar, R.color.oa_white, R.color.oa_white)
                stackbar.show()
            }
    }

    /**
     * Returns true for every item without doing anything.
     */
    override fun onClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        // Do nothing
        return true
    }

    override fun onLongClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        // True only for an OtherSnippet whose data is OfflineMapSnippetData with a non-null
        // localOfflineMapId. Any other snippet, or a null id, yields false.
        return ((item as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId?.let { // Long click on local offline map
            true
        } ?: false
    }

    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        // Opening the item is left to OoiNavigator, using the list fragment that was clicked.
        OoiNavigator.openSnippet(fragment, item)
    }

}
