/*
 * Gates UI features on the current user's membership by reading the shared user LiveData of a
 * fragment or dialog fragment, on its safe view lifecycle owner, through observeOnce. Each
 * fragment-based observer returns early for a detached fragment. Otherwise it subscribes to
 * SharedUserViewModel.userFor and hands the emitted user to a notify helper, which may filter it
 * before calling back. The Boolean variants wrap these to report presence, pro or premium status,
 * or feature access, where pro membership or a feature flag grants access. The is and has
 * functions apply the same tests to a User already in hand, while logout detection keeps observing
 * UserDataSource for the owner's lifetime.
 */
package app.ui

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import app.dialog.BaseDialogFragment2
import app.extensions.isProPlusUser
import app.extensions.observeOnce
import app.livedata.UserDataSource
import app.viewmodel.SharedUserViewModel
import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment

object MembershipGates {
    @JvmStatic
    fun observeProUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        // A detached fragment gets no callback at all, so callers must not wait on an answer in
        // that case.
        if (fragment.isDetached) return
        // The callback runs for whatever value observeOnce delivers, scoped to the fragment's safe
        // view lifecycle owner.
        SharedUserViewModel.userFor(fragment).observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            notifyProUser(callback, user)
        }
    }

    @JvmStatic
    fun observeProUser(fragment: BaseDialogFragment2, callback: (User?) -> Unit) {
        if (fragment.isDetached) return
        SharedUserViewModel.userFor(fragment).observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            notifyProUser(callback, user)
        }
    }

    private fun notifyProUser(callback: (User?) -> Unit, user: User?) {
        // The user passes through only when membership.isProUser is exactly true; a null user, a
        // null membership or false all yield null, so the callback cannot tell a logged-out user
        // from a non-pro one.
        callback(user.takeIf { it?.membership?.isProUser == true })
    }

    @JvmStatic
    fun observeUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return
        SharedUserViewModel.userFor(fragment).observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            notifyUser(callback, user)
        }
    }

    @JvmStatic
    fun observeUser(fragment: BaseDialogFragment2, callback: (User?) -> Unit) {
        if (fragment.isDetached) return
        SharedUserViewModel.userFor(fragment).observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            notifyUser(callback, user)
        }
    }

    private fun notifyUser(callback: (User?) -> Unit, user: User?) {
        // The user is forwarded unchanged, null included.
        callback(user)
    }

    @JvmStatic
    fun observeLogout(application: Application, lifecycleOwner: LifecycleOwner, callback: () -> Unit) {
        val userDataSource = UserDataSource.FACTORY.getInstance(application)
        // Each call registers a new LogoutObserver with its own lastUser, so two calls on the same
        // owner fire two callbacks on one logout.
        userDataSource.observe(lifecycleOwner, LogoutObserver(callback))
    }

    private class LogoutObserver(private val callback: () -> Unit) : Observer<User?>{
        /**
         * Starting at null means an initial null emission never fires; for the values null, A,
         * null the callback runs once, on the third value, and for A, B it never runs.
         */
        private var lastUser: User? = null

        override fun onChanged(value: User?) {
            if (lastUser != null && value == null) {
                callback.invoke()
            }
            this.lastUser = value
        }
    }

    @JvmStatic
    fun observeLogout(service: LifecycleService, callback: () -> Unit) = observeLogout(service.application, service, callback)

    @JvmStatic
    fun observeMyMapAccess(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observeUser(fragment) { user: User? ->
            val isProUserWithMyMapFeature = user?.membership?.isProUser == true || user?.featureFlags?.contains(FeatureFlag.MY_MAP) == true
            callback.invoke(isProUserWithMyMapFeature)
        }
    }

    @JvmStatic
    fun hasMyMapAccess(user: User?): Boolean {
        // Applies the same rule as observeMyMapAccess to a user already in hand, with pro status
        // read through isProUser.
        return isProUser(user) || user?.featureFlags?.contains(FeatureFlag.MY_MAP) == true
    }

    @JvmStatic
    fun observeOfflineAccess(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observeUser(fragment) { user: User? ->
            val isProUserWithOfflineFeature = user?.membership?.isProUser == true || user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true
            callback.invoke(isProUserWithOfflineFeature)
        }
    }

    @JvmStatic
    fun observeOfflineAccess(fragment: BaseDialogFragment2, callback: (Boolean) -> Unit) {
        observeUser(fragment) { user: User? ->
            val isProUserWithOfflineFeature = user?.membership?.isProUser == true || user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true
            callback.invoke(isProUserWithOfflineFeature)
        }
    }

    @JvmStatic
    fun hasOfflineAccess(user: User?): Boolean {
        // Matches the offline rule of the observers above.
        return isProUser(user) || user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true
    }

    @JvmStatic
    fun observeUserPresence(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observeUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeUserPresence(fragment: BaseDialogFragment2, callback: (Boolean) -> Unit) {
        observeUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeLoggedIn(fragment: BaseFragment, callback: (Boolean) -> Unit) = observeUserPresence(fragment, callback)

    @JvmStatic
    fun observeLoggedIn(fragment: BaseDialogFragment2, callback: (Boolean) -> Unit) = observeUserPresence(fragment, callback)

    @JvmStatic
    fun isLoggedIn(user: User?): Boolean = user != null

    /** Returns in callback whether user is present and has a PRO level membership. */
    @JvmStatic
    fun observeProPresence(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observeProUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeProPresence(fragment: BaseDialogFragment2, callback: (Boolean) -> Unit) {
        observeProUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun isProUser(user: User?): Boolean = user?.membership?.isProUser ?: false

    /** Returns in callback whether user is present and has a PRO+ level membership. */
    @JvmStatic
    fun observePremiumPresence(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observePremiumUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observePremiumPresence(fragment: BaseDialogFragment2, callback: (Boolean) -> Unit) {
        observePremiumUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun isPremiumUser(user: User?): Boolean = user?.membership?.isProPlusUser() ?: false

    @JvmStatic
    fun observePremiumUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return
        SharedUserViewModel.userFor(fragment).observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            notifyPremiumUser(callback, user)
        }
    }

    @JvmStatic
    fun observePremiumUser(fragment: BaseDialogFragment2, callback: (User?) -> Unit) {
        if (fragment.isDetached) return
        SharedUserViewModel.userFor(fragment).observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            notifyPremiumUser(callback, user)
        }
    }

    private fun notifyPremiumUser(callback: (User?) -> Unit, user: User?) {
        // Same filter as notifyProUser, but the test is isProPlusUser on the membership.
        callback(user.takeIf { it?.membership?.isProPlusUser() == true })
    }
}
