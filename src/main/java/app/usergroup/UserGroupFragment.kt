/*
 * Lets the signed-in user switch the active logon organization from a searchable list.
 * onCreateView inflates the layout and wires up the search toolbar and the list. onActivityCreated
 * then observes the shared user, and each loaded user rebuilds a UserGroupAdapter preselected with
 * the stored active organization. Typed, submitted or spoken search text filters the adapter.
 * Picking an entry stores its id as the active organization setting, broadcasts a user-profile
 * update and forces a sync of that repository.
 */
package app.usergroup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.extensions.getLogonOrganization
import app.menu.OoiNavigator
import app.navigation.UserGroupAdapter
import app.ui.binding.LayoutHolder
import app.viewmodel.SharedUserViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.SearchToolbar

class UserGroupFragment : ToolbarFragment(), SearchToolbar.SearchListener, UserGroupAdapter.OnUserGroupSelectedListener {

    private var searchToolbar: SearchToolbar? = null

    private var recyclerView: RecyclerView? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    private var adapter: UserGroupAdapter? = null

    /**
     * Observation starts here, after onCreateView has run in the fragment lifecycle, so
     * recyclerView is already set when onUserLoaded attaches the adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        SharedUserViewModel.userFor(this).observe(
            lifecycleOwner,
            androidx.lifecycle.Observer { user ->
                onUserLoaded(user)
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val holder = LayoutHolder.inflate(
            de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_edit_user_group_module,
            inflater,
            container
        )

        searchToolbar = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.search_view) as SearchToolbar?
        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.setHint(resources.getString(R.string.usergroup_search))

        recyclerView = holder.findView(com.zendelix.skyline.R.id.recycler_view) as RecyclerView?

        val view = holder.view
        markInsetsHandled(view)
        return view
    }

    /**
     * Submitting and each text change run the same filter, so the list follows the search text as
     * it is typed.
     */
    override fun onSearchQuerySubmitted(text: String) {
        adapter?.filter(text)
    }

    override fun onSearchCleared() {

    }

    override fun onSearchStarted() {

    }

    override fun onSearchQueryChanged(text: String) {
        adapter?.filter(text)
    }

    override fun onCollapsedChanged(collapsed: Boolean) {

    }

    override fun onVoiceSearchClicked() {
        startVoiceSearch()
    }

    fun onRefresh() {
        onToolbarUpdate()
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return OoiNavigator.handleMenuItem(this, menuItem)
    }

    private fun onUserLoaded(user: User?) {
        // A null user closes this screen instead of showing an empty list.
        if (user == null) {
            delegate.close()
            return
        }

        val activeUserGroupId: String? = RepositoryManager.instance(context)
            .get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)

        val userLogon = user.logonOrgs

        // A user with no logon organizations gets no adapter, so the list stays empty and search
        // calls do nothing.
        if (userLogon.isNotEmpty()) {
            // Preselects the organization matching the stored active id; when that lookup yields
            // null, the first organization is used.
            val startUserGroup: LogonOrganization = user.getLogonOrganization(activeUserGroupId) ?: user.logonOrgs[0]
            adapter = UserGroupAdapter(OAGlide.with(this), startUserGroup, user.logonOrgs)
            adapter?.setOnUserGroupSelectedListener(this)
            recyclerView?.adapter = adapter

            refreshDecoration()
        }
    }

    override fun onUserGroupSelected(userGroup: LogonOrganization) {

        val repositoryManager =
            RepositoryManager.instance(context)

        // Writes the setting first so the next onUserLoaded preselects this organization; the
        // broadcast and the forced sync then target only the USER_PROFILE repository, with "*" as
        // the broadcast's second argument.
        repositoryManager[RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION] = userGroup.id
        val broadcastManager = LocalBroadcastManager.getInstance(requireContext())
        Repository.Type.USER_PROFILE.let {
            broadcastManager.sendBroadcast(Repository.Broadcast.createUpdateIntentFor(it, "*"))
            repositoryManager.requestSync(SyncTrigger.FORCED, it)
        }
        onToolbarUpdate()
    }

    private fun refreshDecoration() {
        // Removes the previous decoration so repeated user loads don't stack offsets; if
        // createTabs returns null, the list is left with none.
        itemDecoration?.let {
            recyclerView?.removeItemDecoration(it)
        }

        adapter?.createTabs(requireContext())?.let {
            itemDecoration = it
            recyclerView?.addItemDecoration(it)
        }
    }

    private fun startVoiceSearch() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
        // Only one recognition candidate is requested; request code 13 must match the check in
        // onActivityResult.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        startActivityForResult(intent, 13)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Ignores results from other requests, cancelled recognition and missing data; a blank or
        // absent first result is dropped too.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK && data != null) {
            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.also { results ->
                results.firstOrNull()?.takeIf { !it.isBlank() }?.also { word ->
                    getHandler().post {
                        applySearchWord(word)
                    }
                }
            }
        }
    }

    private fun applySearchWord(searchWord: String) {
        searchToolbar?.setSearchText(searchWord, true)
    }

    companion object {
        @Keep
        fun newInstance(): UserGroupFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.usergroup_change)
            val fragment = UserGroupFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
