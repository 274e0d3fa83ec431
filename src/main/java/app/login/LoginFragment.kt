package app.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * A fragment without a view that logs the user in with a single sign-on token and reports the
 * result to its parent fragment, or else its activity, as a [LoginListener]. With
 * "wait for profile sync" set, a successful login is reported only after the user profile has
 * been synced once.
 */
class LoginFragment : Fragment() {

    interface LoginListener {
        /**
         * Called once per login. loginResult holds the session, or the exception that made the
         * login fail.
         */
        fun onLoginResult(loginFragment: LoginFragment, loginResult: JavaResult<Session>?)
    }

    private var oax: OAX? = null

    private var profileSyncObserver: Observer<SyncStatus?>? = null

    private var loginReported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated fragment logs in again only if its login had not been reported yet.
        if (savedInstanceState?.getBoolean(STATE_LOGIN_REPORTED) == true) {
            loginReported = true
            return
        }

        val args = requireArguments()
        val provider = args.getSerializable(ARG_PROVIDER) as SingleSignOnProvider
        val token = requireNotNull(args.getString(ARG_TOKEN)) { "LoginFragment needs a single sign-on token" }
        val waitForProfileSync = args.getBoolean(ARG_WAIT_FOR_PROFILE_SYNC, false)

        val oax = OAX(requireContext())
        this.oax = oax
        oax.community().user().singleSignOnLogin(provider, token).asyncResult { result ->
            // The user name is kept, so a listener can e.g. offer the activation for it.
            oax.community().user().getUserName()?.let { arguments?.putString(ARG_USER_NAME, it) }

            if (result.isSuccess && waitForProfileSync) {
                reportAfterProfileSync(JavaResult(result))
            } else {
                report(JavaResult(result))
            }
        }
    }

    private fun reportAfterProfileSync(loginResult: JavaResult<Session>) {
        val repositoryManager = RepositoryManager.instance(requireContext())
        val syncStatus = repositoryManager.syncManager.syncStatusLiveData
        var profileSyncStarted = false

        val observer = Observer<SyncStatus?> { status ->
            if (status == null) return@Observer
            if (status.isRunning && status.queriedRepositories.contains(Repository.Type.USER_PROFILE)) {
                profileSyncStarted = true
            } else if (profileSyncStarted && !status.isRunning) {
                stopWaitingForProfileSync()
                report(loginResult)
            }
        }
        profileSyncObserver = observer
        syncStatus.observe(this, observer)
        repositoryManager.requestSync(SyncTrigger.AUTOMATIC, Repository.Type.USER_PROFILE)
    }

    private fun stopWaitingForProfileSync() {
        profileSyncObserver?.let {
            RepositoryManager.instance(requireContext()).syncManager.syncStatusLiveData.removeObserver(it)
        }
        profileSyncObserver = null
    }

    private fun report(loginResult: JavaResult<Session>?) {
        if (!isAdded) return
        loginReported = true
        val listener = parentFragment as? LoginListener ?: activity as? LoginListener
        listener?.onLoginResult(this, loginResult)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_LOGIN_REPORTED, loginReported)
    }

    override fun onDestroy() {
        super.onDestroy()
        oax?.cancel()
    }

    companion object {

        const val ARG_PROVIDER = "login_single_sign_on_provider"
        const val ARG_TOKEN = "login_single_sign_on_token"
        const val ARG_WAIT_FOR_PROFILE_SYNC = "wait_for_profile_sync"
        const val ARG_USER_NAME = "login_user_name"
        private const val STATE_LOGIN_REPORTED = "login_reported"

        @JvmStatic
        fun newInstance(provider: SingleSignOnProvider, token: String, waitForProfileSync: Boolean): LoginFragment {
            return LoginFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PROVIDER, provider)
                    putString(ARG_TOKEN, token)
                    putBoolean(ARG_WAIT_FOR_PROFILE_SYNC, waitForProfileSync)
                }
            }
        }
    }
}
