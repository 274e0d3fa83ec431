/*
 * Runs a login and then hosts the community onboarding web page until that page reports the user
 * as onboarded. When the activity is created, the fragment starts either an auto-login or a login
 * built from its arguments. onResult receives the Session: on success it adds a hidden skip item,
 * installs the "Onboarding" JavaScript bridge and loads the onboarding URL with the session token.
 * The bridge posts skip visibility, step name and title updates to the UI thread. A navigation to
 * the onboarded-user URL reaches handleUrl, which calls continueAfterLogin to leave the flow.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import app.dialog.AlertDialogFragment
import app.login.LocationPermissionFragment
import app.menu.MainMenuType
import app.ui.screens.RegistrationWebFragment
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics
import de.alpstein.alpregio.HistorischesWeserbergland.R
import loader.LoaderLauncher
import permission.PermissionHelper

/**
 * A web fragment that logs the user in and then shows the community onboarding page.
 *
 * Use [Companion] to create new instances.
 */
class OnboardingFragment : RegistrationWebFragment(), ResultListener<JavaResult<Session>?> {

    companion object {

        /**
         * Stores the single sign-on provider and token under the argument keys that the login
         * loader reads; auto_login is false, so onActivityCreated calls startLogin with this
         * bundle.
         */
        @JvmStatic
        fun newSingleSignOnInstance(
            singleSignOnProvider: SingleSignOnProvider,
            singleSignOnIdToken: String,
            waitForProfileSync: Boolean,
            targetMenuItem: MainMenuType?
        ): OnboardingFragment {
            val arguments = Bundle()
            arguments.putSerializable("login_single_sign_on_provider", singleSignOnProvider)
            arguments.putString("login_single_sign_on_token", singleSignOnIdToken)
            arguments.putBoolean("wait_for_profile_sync", waitForProfileSync)
            // A null target stores a null string, which continueAfterLogin later passes to
            // MainMenuType.fromRawValue.
            arguments.putString("success_target_menu_item_type", targetMenuItem?.rawValue)
            arguments.putBoolean("auto_login", false)

            return OnboardingFragment().apply {
                this.arguments = arguments
            }
        }

        fun newLoginInstance(
            username: String,
            password: String,
            waitForProfileSync: Boolean,
            targetMenuItem: MainMenuType?
        ): OnboardingFragment {
            val arguments = Bundle()
            arguments.putString("login_user_name", username)
            arguments.putString("login_password", password)
            arguments.putBoolean("wait_for_profile_sync", waitForProfileSync)
            arguments.putString("success_target_menu_item_type", targetMenuItem?.rawValue)
            arguments.putBoolean("auto_login", false)

            return OnboardingFragment().apply {
                this.arguments = arguments
            }
        }
    }

    // MARK: - RegistrationWebFragment

    override fun handleUrl(url: String?): Boolean {
        // Returns true only when the scheme matches either the generic or the custom app scheme
        // and the host is the onboarded-user host; null URLs and all other URLs return false.
        if (url != null) {
            val parsedUrl = Uri.parse(url)
            if (parsedUrl != null) {
                val genericSchema  = getString(R.string.app_uri_scheme_generic)
                val customSchema   = getString(com.zendelix.navigation.R.string.app__url_scheme)
                val onboardingHost = getString(R.string.app_uri_host_onboarded_user)
                // Comparisons ignore case, and a null scheme or host simply compares unequal.
                val isGeneric      = genericSchema.equals(parsedUrl.scheme, true)
                val isCustom       = customSchema.equals(parsedUrl.scheme, true)
                val isOnboardingHost = onboardingHost.equals(parsedUrl.host, true)

                if ((isGeneric || isCustom) && isOnboardingHost) {
                    continueAfterLogin()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Triggered by the onboarding JS bridge. Keeps track of the current step.
     */
    private fun setStepName(fragment: OnboardingFragment, stepName: String) {
        fragment.stepName = stepName
    }

    /**
     * Stays null until the page sends a step, and the skip handler logs a screen view only when it
     * is set.
     */
    private var stepName: String? = null

    /**
     * Triggered by the onboarding JS bridge. Hides or shows the skip button.
     */
    private fun applySkippable(fragment: OnboardingFragment, skippable: Boolean) {
        fragment.setSkipItemVisible(skippable)
    }

    // MARK: - Internal

    // Executed once the onboarding page reports the user as onboarded
    private fun continueAfterLogin() {
        Analytics.trackOfflineMapStart()

        // The flow is finished before the next screen is chosen, and requireContext below throws
        // if the fragment is already detached.
        delegate.finishFlow()

        // Continue with the target menu item passed in the arguments
        val targetMenuItemType =
            MainMenuType.fromRawValue(arguments?.getString("success_target_menu_item_type"))

        val context = requireContext()
        // Without location permission, the target goes to the permission screen instead. With
        // permission, startMenuItem runs only when canHandleMenuItem returns false, and a null
        // target does nothing more.
        if (!PermissionHelper.hasLocationPermission(context)) {
            // Request location permission before continuing
            delegate.openFragment(LocationPermissionFragment.createInstance(targetMenuItemType), null)
        } else {
            val mapIntent = Intent("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH")
            if (targetMenuItemType != null) {
                if (!delegate.canHandleMenuItem(targetMenuItemType, mapIntent)) {
                    delegate.startMenuItem(targetMenuItemType, mapIntent)
                }
            }
        }
    }

    private fun setSkipItemVisible(visible: Boolean) {
        // No-op when the toolbar is null or the skip menu has not been inflated yet.
        val item = toolbar?.menu?.findItem(R.id.item_skip)
        item?.isVisible = visible
    }

    // MARK: - Fragment

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Analytics.trackEvent("onboarding_started")

        // Both factories set auto_login to false, and a missing bundle also yields startLogin,
        // with null arguments.
        if (arguments?.getBoolean("auto_login") == true) {
            LoaderLauncher.startAutoLogin(this, this)
        } else {
            LoaderLauncher.startLogin(this, arguments, this)
        }
    }

    // ResultListener<JavaResult<Session>>
    override fun onResult(result: JavaResult<Session>?) {
        // A null result, or a failure of any other exception type, is treated as a connectivity
        // problem. CommunityUserApiException failures fall through to the else branch, which shows
        // their own message.
        if (result == null || (result.isFailure && result.exceptionOrNull() !is CommunityUserApiException)) {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setMessage(getString(com.zendelix.navigation.R.string.no_internet_connect))
                    .setPositiveButton(getString(com.zendelix.navigation.R.string.ok))
                    .build(),
                null
            )
            return
        }

        val userToken = result.getOrNull()?.token

        if (result.isSuccess && userToken != null) {
            // Inflates only once, so repeated results don't add a second skip item.
            if (toolbar?.menu?.findItem(R.id.item_skip) == null) {
                toolbar?.inflateMenu(R.menu.skip_menu)
            }
            // Skip stays hidden until the onboarding page reports it as skippable.
            setSkipItemVisible(false)
            // Returns true for every item, so all menu clicks are consumed here.
            toolbar?.setOnMenuItemClickListener { item: MenuItem ->
                if (item.itemId == R.id.item_skip) {
                    val name = stepName
                    if (name != null) {
                        Analytics.trackScreenView(name)
                    }
                    skipRegistration(null)
                }
                true
            }

            val bridge = OnboardingJsBridge()
            // Removing first makes a repeated result replace the bridge rather than stack another
            // under the same name.
            webView?.removeJavascriptInterface("Onboarding")
            webView?.addJavascriptInterface(bridge, "Onboarding")
            val onboardingUrl = oax.community().user().getOnboardingUrl(false, userToken)
            setUrlAndLoad(onboardingUrl)
        } else {
            // A failure with a null message, or a success without a token, ends up with the
            // unknown-error text.
            val message = if (result.isFailure) result.exceptionOrNull()?.message else getString(com.zendelix.navigation.R.string.unknown_error)
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setMessage(message ?: getString(com.zendelix.navigation.R.string.unknown_error))
                    .setPositiveButton(getString(com.zendelix.navigation.R.string.ok))
                    .build(),
                null
            )
        }
    }

    override fun onStop() {
        super.onStop()

        // Syncs only when the fragment is being removed, not when it is merely stopped in the
        // background.
        if (isRemoving) {
            RepositoryManager.instance(context).requestCommunitySync()
        }
    }

    // MARK: - JS bridge

    inner class OnboardingJsBridge {

        // Methods are called from the JavaScript interface thread and must be handed over to the UI thread.

        @JavascriptInterface
        fun notifySkippable(skippable: Boolean) {
            // The page controls when skipping is allowed; the item stays hidden until this
            // arrives.
            getHandler().post { applySkippable(this@OnboardingFragment, skippable) }
        }

        @JavascriptInterface
        fun notifyStepChange(stepName: String) {
            // The stored name is what a later skip click reports to analytics.
            getHandler().post { setStepName(this@OnboardingFragment, stepName) }
        }

        @JavascriptInterface
        fun notifyTitleChange(title: String) {
            // Ignored if the toolbar is null when the posted block runs.
            getHandler().post { toolbar?.title = title }
        }
    }

}
