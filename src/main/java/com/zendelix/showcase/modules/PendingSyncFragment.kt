/*
 * Lists the community objects that are still waiting to be synced and offers a button that starts
 * the sync. onCreateView draws the layout and shows the last complete sync time, taken once from
 * the sync manager's current status. onActivityCreated shows a busy state, removes any leftover
 * list fragment and then observes the cleanup state of SyncCleanupViewModel. When cleanup reports
 * true, the sync button appears and a SnippetListFragment is built from the unsynced ids. Any
 * other value shows an error state, whose reload action cancels the cleanup. Pressing sync
 * requests a community sync and closes the module.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import app.extensions.canExecuteTransaction
import formatting.FormattedDate
import formatting.TextFormatter
import formatting.TextFormatter as FormatterFactory
import app.menu.OoiNavigator
import app.snippets.SnippetListFragment
import app.viewmodel.SyncCleanupViewModel

/**
 * Fragment to show all pending community elements to be synced.
 */
class PendingSyncFragment : ToolbarFragment(), SnippetListFragment.ItemClickListener {

    /**
     * Set in onCreate, so it must exist before onActivityCreated observes it.
     */
    private lateinit var viewModel: SyncCleanupViewModel

    /**
     * Used to leave the track that is currently being recorded out of the pending list.
     */
    private lateinit var trackingSettings: RecordingPreferences

    private var syncButton: Button? = null

    private var loadingStateView: LoadingStateView? = null

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackingSettings = RecordingPreferences(requireContext())

        viewModel = ViewModelProvider(this).get(SyncCleanupViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(
            de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_pending_sync_elements_module,
            inflater, container)

        setupToolbar(layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.toolbar) as Toolbar?)

        // This is a one-time read of the LiveData value, so later sync status changes do not
        // update the text.
        val syncStatus =
            RepositoryManager.instance(context).syncManager.syncStatusLiveData.value

        // A null status or timestamp falls back to the "never" string; otherwise the parsed date
        // is shown with both date and time.
        val lastUpdatedTime = syncStatus?.lastCompleteSyncTimestamp?.let {
            FormatterFactory.create(requireContext()).dateFormatter().parse(it)
                .format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        } ?: getString(R.string.never)

        (layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_last_updated) as TextView).text =
            TextFormatter.from(requireContext(), R.string.sync_last_update).argument(lastUpdatedTime).build()

        loadingStateView = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.loading_state) as LoadingStateView?

        syncButton = (layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_synchronize) as Button?)?.apply {
            // Stays hidden until cleanup reports success.
            visibility = View.GONE
            setOnClickListener { onSyncClick(it) }
        }

        markInsetsHandled(layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container))

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until the first cleanup state arrives in SyncStatusHandler.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)

        val snippetListFragment = childFragmentManager.findFragmentById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container)
        // A list fragment left in the container from an earlier state is removed so that a list
        // appears only after cleanup succeeds; nothing is removed when canExecuteTransaction is
        // false.
        if (snippetListFragment != null && canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .remove(snippetListFragment)
                .commit()
        }

        val repositoryManager = RepositoryManager.instance(context)
        val syncStatus = repositoryManager.syncManager.syncStatusLiveData.value

        // The handler keeps this snapshot of the status, so the ids it lists are those unsynced at
        // this moment.
        val syncStatusHandler = SyncStatusHandler(syncStatus)

        viewModel.getCleanupState().observe(lifecycleOwner,
            Observer<Boolean?> { syncStatusHandler.onSyncStatusChanged(it) })
    }

    /**
     * Handles cleanup state changes of the view model.
     */
    private inner class SyncStatusHandler(private val status: SyncStatus?) {

        fun onSyncStatusChanged(cleanupCompleteOrFailure: Boolean?) {
            // Both null and false are treated as failure.
            if (cleanupCompleteOrFailure == true) {
                syncButton?.visibility = View.VISIBLE
                loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)

                // Example: unsynced ids {MY_MAP: [a], another type: [b, c]} with recording track c
                // give [b]; a null status gives null, which orEmpty turns into an empty list.
                val data = status?.unsyncedObjectIds?.filterNot { it.key == Repository.Type.MY_MAP }?.values
                    ?.flatten()?.filterNotTo(arrayListOf()) { it == trackingSettings.recordingTrackId() }

                // When canExecuteTransaction is false, no list is added, but the button and idle
                // state are still set.
                if (canExecuteTransaction()) {
                    childFragmentManager.beginTransaction()
                        .replace(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container,
                            SnippetListFragment.newBuilder()
                                .setDataSourceIds(data.orEmpty())
                                .build())
                        .commit()
                }
            } else {
                syncButton?.visibility = View.GONE
                loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                // The reload action only cancels the cleanup through the view model.
                loadingStateView?.setOnReloadClickListener { onReloadClick(it) }
            }
        }
    }

    private fun onSyncClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // The module closes right after the request, without waiting for the sync result.
        RepositoryManager.instance(context).requestCommunitySync()
        delegate.closeModule()
    }

    private fun onReloadClick(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.cancelCleanup()
    }

    companion object {

        /**
         * Creates an instance of this fragment.
         */
        @JvmStatic
        fun newInstance(): PendingSyncFragment {
            // Only the title resource id is passed; this fragment reads no other arguments.
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.sync_title_pending_elements)

            val fragment = PendingSyncFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
