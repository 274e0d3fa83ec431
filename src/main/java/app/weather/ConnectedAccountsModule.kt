/*
 * Hosts a connected-accounts preference screen as a child fragment under a toolbar and hides it
 * behind a busy loading indicator while a user-profile sync runs. onCreateView inflates the
 * layout, keeps the loading view and adds the child at most once. onActivityCreated runs after it
 * and observes the sync status. On each update it shows or hides the child and switches the
 * loading state between busy and idle.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.canExecuteTransaction
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ConnectedAccountsPreferenceFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ConnectedAccountsModule : ToolbarFragment() {

    private var loadingState: LoadingStateView? = null
    private var settingsFragment: ConnectedAccountsPreferenceFragment? = null

    companion object FACTORY {

        @JvmStatic
        fun create(): ConnectedAccountsModule = ConnectedAccountsModule().apply {
            val args = Bundle().apply {
                // The title is passed as a string resource id from the navigation module's
                // resources.
                putInt("module_title_id", com.zendelix.navigation.R.string.community_connectedAccounts)
            }
            arguments = args
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val manager = RepositoryManager.instance(requireContext())
        // The busy branch needs all three conditions: a sync is running, USER_PROFILE is among the
        // queried repositories and it is not yet among the done ones. Any other status, including
        // null, takes the idle branch.
        manager.syncManager.syncStatusLiveData.observe(lifecycleOwner, FunctionObserver { status: SyncStatus? ->
            if (status != null && status.isRunning &&
                status.queriedRepositories.contains(Repository.Type.USER_PROFILE) &&
                !status.doneRepositories.contains(Repository.Type.USER_PROFILE)) {

                // user profile sync still running
                val fragment = childFragmentManager.findFragmentById(R.id.fragment_container)
                // With no child fragment present, neither the visibility nor the loading state
                // changes for this update.
                if (fragment != null) {
                    childFragmentManager.beginTransaction()
                        .hide(fragment)
                        .commit()
                    loadingState?.state = LoadingStateView.LoadingState.BUSY
                }
            } else {
                // no user profile sync running
                val fragment = childFragmentManager.findFragmentById(R.id.fragment_container)
                if (fragment != null) {
                    childFragmentManager.beginTransaction()
                        .show(fragment)
                        .commit()
                    loadingState?.state = LoadingStateView.LoadingState.IDLE
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        setupToolbar(layoutHolder.findView(R.id.toolbar) as Toolbar?)
        loadingState = layoutHolder.findView(R.id.loading_state) as LoadingStateView?

        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as ConnectedAccountsPreferenceFragment?
        if (canExecuteTransaction(this) && settingsFragment == null) {
            // After recreation the child manager restores the existing child, which is found
            // above. A new one is added only when none exists and canExecuteTransaction allows a
            // commit.
            val fragment = ConnectedAccountsPreferenceFragment.newInstance()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            settingsFragment = fragment
        }

        return layoutHolder.view.apply { markInsetsHandled(this) }
    }

}
