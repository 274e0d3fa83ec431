/*
 * Hosts registration, login and single sign-on pages in a WebView and turns the app's
 * custom-scheme redirect URLs into native login steps. The Factory builders store a start URL and
 * routing values ("module_title", "success_target_menu_item_type", "wait_for_profile_sync",
 * "is_facebook_login") in the fragment arguments, and handleUrl, completeNativeSignIn,
 * onLoginResult and createChildModule read them back later. When a redirect URL arrives,
 * credentials or an SSO provider and token are read out of the still-loaded page through
 * evaluateJs, then validated or passed on to onboarding, a dialog or a menu item. configureWebView
 * registers the "WebLogin" bridge that the script injected in onPageLoaded calls to close the web
 * view stack.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.Keep
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.OAApplication
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.login.ForceLoginDialogFragment
import app.login.GoogleSignInHelper
import app.login.LoginFragment
import app.menu.MainMenuType
import app.ui.screens.RegistrationWebFragment
import app.settings.ServiceHelper
import app.snippet.Logger2
import app.weather.ActivationFragment
import org.json.JSONTokener

/**
 * Login fragment container for registration, login and single sign-on in a web view.
 *
 */

class WebLoginFragment : RegistrationWebFragment(), LoginFragment.LoginListener {

    /**
     * After every page load, a click listener is attached to each element with the class
     * oax-multistep-dialog-back. A click posts 'goBack' through the WebLogin bridge, so the bridge
     * must already be registered in configureWebView. The empty callback discards the script's
     * result.
     */
    override fun onPageLoaded() {
        super.onPageLoaded()
        webView?.evaluateJavascript(
                "var buttons = document.getElementsByClassName(\"oax-multistep-dialog-back\"); \n" +
                        "                        if (buttons != null) {\n" +
                        "                            for (const button of buttons) { \n" +
                        "                               button.addEventListener(\"click\", function() { \n" +
                        "                                   WebLogin.postMessage('goBack'); \n" +
                        "                               }); \n" +
                        "                           }\n" +
                        "                       }"
        ) {}
    }

    /**
     * Returns false to let the caller handle the URL in three cases: the URL is null, its scheme
     * matches neither configured app scheme, or its host matches none of the known hosts. Scheme
     * and host comparisons ignore case. A matched host returns true at once, even though the real
     * work finishes later in async callbacks.
     */
    override fun handleUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false

        // Not our custom URI scheme
        if (!getString(R.string.app_uri_scheme_generic).equals(uri.scheme, ignoreCase = true) &&
                !getString(com.zendelix.navigation.R.string.app__url_scheme).equals(uri.scheme, ignoreCase = true)
        )
            return false

        // Parse the URI and extract the relevant LoginData

        when {
            // The registered-user host marks a finished sign-up (wasSignUp true), and the logon
            // host marks a plain login (false). The choice decides which page JS getters are used
            // and which analytics event is tracked.
            getString(R.string.app_uri_host_registered_user).equals(uri.host, ignoreCase = true) -> {
                handleTokenLink(uri, true)
            }
            getString(R.string.app_uri_host_logon_user).equals(uri.host, ignoreCase = true) -> {
                handleTokenLink(uri, false)
            }
            getString(R.string.app_uri_host_single_sign_on_user).equals(uri.host, ignoreCase = true) -> {
                // The provider and the token are read from the page one after the other. Cookies
                // are cleared in the callback before the result is checked, so they are gone on
                // success and failure alike.
                Factory.fetchSsoProvider(webView) { provider, token ->
                    CookieManager.getInstance().removeAllCookies(null)
                    when {
                        provider != null && token != null -> {
                            Analytics.trackLoginSuccess(provider.mRawValue)

                            // Only "onboarding" and "skipOnboarding" lead anywhere. Any other or
                            // missing "next" value leaves the progress indicator up and does
                            // nothing more.
                            when (uri.getQueryParameter("next")) {
                                "onboarding" -> {
                                    delegate?.hideProgress()
                                    delegate?.showFragment(
                                            OnboardingFragment.newSingleSignOnInstance(
                                                    provider,
                                                    token,
                                                    false,
                                                    MainMenuType.fromRawValue(arguments?.getString("success_target_menu_item_type"))
                                            ),
                                            null
                                    )
                                }
                                "skipOnboarding" -> {
                                    Analytics.trackOfflineModeChange()
                                    // The dialog receives the SSO pair and the stored success
                                    // target. "wait_for_profile_sync" defaults to false when the
                                    // arguments or the key are absent.
                                    showDialogIfAbsent(
                                            ForceLoginDialogFragment.newInstance(
                                                    waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false,
                                                    successTarget = MainMenuType.fromRawValue(arguments?.getString("success_target_menu_item_type")),
                                                    singleSignOnData = Pair(provider, token)
                                            ),
                                            null
                                    )
                                }
                            }
                        }
                        else -> {
                            Logger2.error(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                            delegate?.hideProgress()
                        }
                    }
                }
            }
            // This host is built by formatting the SSO platform host string with Google's raw
            // value. When signIn returns a provider/token pair, sign-in completes right here.
            // Otherwise onActivityResult completes it through the same method once the helper
            // hands back a result there.
            String.format(getString(R.string.app_uri_host_single_sign_on_platform), SingleSignOnProvider.GOOGLE.mRawValue)
                    .equals(uri.host, ignoreCase = true) -> {
                GoogleSignInHelper.signIn(this@WebLoginFragment)?.let {
                    completeNativeSignIn(it.first, it.second)
                }
            }
            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Shows a new WebLoginFragment built from the native SSO URL. It uses the default title and
     * showOnboarding true, and carries over this fragment's profile-sync flag and success target
     * so the next page routes the same way.
     */
    fun completeNativeSignIn(provider: SingleSignOnProvider, idToken: String) {
        onToolbarUpdate()

        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false
        delegate?.showFragment(
                Factory.forSingleSignOn(
                        OAX(requireContext()),
                        nativeSignOnProvider = provider,
                        idToken = idToken,
                        waitForProfileSync = waitForProfileSync,
                        targetMenuItem = MainMenuType.fromRawValue(arguments?.getString("success_target_menu_item_type"))
                ),
                null
        )
    }

    /**
     * The token comes from the redirect URI, while the username and password are read from the
     * page still shown in the WebView. All three must be non-null, or the flow logs an error,
     * hides progress and stops before the server call.
     */
    fun handleTokenLink(uri: Uri, wasSignUp: Boolean) {
        val token = uri.getQueryParameter("token")

        Factory.fetchUsername(webView, wasSignUp) { username, password ->
            CookieManager.getInstance().removeAllCookies(null)
            if (username == null || password == null || token == null) {
                Logger2.error(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                delegate?.hideProgress()
                return@fetchUsername
            }

            // On a valid token the service state is reset, the returned userId unlocks the app
            // services, a community sync is requested and a sign-up or login event is tracked.
            // Only after all that is the "next" query parameter acted on.
            oax.community().user().validateToken(username, token).asyncResult { result ->
                if ((result.isSuccess)) {
                    ServiceHelper.getInstance(requireContext()).reset()

                    OAApplication.getAppServices(context)?.unlockChuckMode(context, result.getOrNull()?.userId)
                    RepositoryManager.instance(context).requestCommunitySync()

                    delegate?.hideProgress()

                    if (wasSignUp) {
                        Analytics.trackSignUp()
                    } else {
                        Analytics.trackLoginSuccess()
                    }

                    // A sign-up always targets SEARCH; a login uses the stored success target.
                    // "activation" opens the activation screen for the username. Progress was
                    // already hidden above, so the extra hideProgress calls below repeat it
                    // harmlessly.
                    when (uri.getQueryParameter("next")) {
                        "onboarding" -> {
                            delegate?.hideProgress()
                            delegate?.showFragment(
                                    OnboardingFragment.newLoginInstance(
                                            username,
                                            password,
                                            false,
                                            if (wasSignUp) MainMenuType.SEARCH else MainMenuType.fromRawValue(
                                                    arguments?.getString("success_target_menu_item_type")
                                            )
                                    ),
                                    null
                            )
                        }
                        "skipOnboarding" -> {
                            Analytics.trackOfflineModeChange()
                            delegate?.hideProgress()

                            val targetMenuItem = when {
                                wasSignUp -> MainMenuType.SEARCH
                                else -> MainMenuType.fromRawValue(arguments?.getString("success_target_menu_item_type"))
                            }

                            // The item is selected only when the delegate does not report it as
                            // visible. With no delegate the check yields null, and selectMenuItem
                            // on a null delegate does nothing.
                            targetMenuItem?.let {
                                if (delegate?.isMenuItemVisible(it) != true) {
                                    delegate?.selectMenuItem(it)
                                }
                            }
                        }
                        "activation" -> {
                            delegate?.showFragment(ActivationFragment.newInstance(username), null)
                        }
                    }
                } else {
                    delegate?.hideProgress()

                    // Read from the arguments under "failure_target_menu_item_type". No builder in
                    // this class writes that key, so it is set only if some caller put it in the
                    // arguments.
                    val targetMenuItem = MainMenuType.fromRawValue(arguments?.getString("failure_target_menu_item_type"))
                    targetMenuItem?.let {
                        if (delegate?.isMenuItemVisible(it) != true) {
                            delegate?.selectMenuItem(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Every builder creates a plain WebLoginFragment whose arguments hold "url" and
     * "module_title". When no title is given, the title falls back to the register string.
     */
    companion object Factory {
        /**
         * Opens the registration page, e.g. for the registration deep link.
         */
        @JvmStatic
        @Keep
        fun newInstance(oa: OAX, title: String?): WebLoginFragment {
            val args = Bundle().apply {
                putString("url", oa.community().user().getRegistrationUrl(false, true, null, true))
                putString("module_title", title ?: oa.context.getString(com.zendelix.navigation.R.string.register))
            }

            return WebLoginFragment().apply { arguments = args }
        }

        @JvmStatic
        @Keep
        fun forEmail(oa: OAX, emailAddress: String): WebLoginFragment {
            // Takes the default null title and null success target from forLogin, so onLoginResult
            // will later fall back to the community menu item.
            return forLogin(oa, emailAddress = emailAddress)
        }

        @Keep
        fun forDirectSingleSignOn(
                oa: OAX,
                title: String?,
                directSignOnProvider: SingleSignOnProvider,
                showOnboarding: Boolean,
                targetMenuItem: MainMenuType?
        ): WebLoginFragment {
            val args = Bundle().apply {
                putString("url", oa.community().user().getDirectSingleSignOnUrl(false, directSignOnProvider, showOnboarding))
                putString("module_title", title ?: oa.context.getString(com.zendelix.navigation.R.string.register))

                // The flag is read back in configureWebView to change the user agent. Other
                // providers leave it unset, which reads as false.
                if (directSignOnProvider == SingleSignOnProvider.FACEBOOK) {
                    putBoolean("is_facebook_login", true)
                }

                putString("success_target_menu_item_type", targetMenuItem?.rawValue)
            }

            return WebLoginFragment().apply { arguments = args }
        }

        @Keep
        fun forSingleSignOn(
                oa: OAX,
                title: String? = null,
                nativeSignOnProvider: SingleSignOnProvider,
                idToken: String,
                waitForProfileSync: Boolean = false,
                showOnboarding: Boolean = true,
                targetMenuItem: MainMenuType? = null
        ): WebLoginFragment {
            // Cookies are cleared with no completion callback when the fragment is built, not when
            // its page loads.
            CookieManager.getInstance()?.removeAllCookies(null)

            val args = Bundle().apply {
                putString("url", oa.community().user().getNativeSingleSignOnUrl(false, nativeSignOnProvider, idToken, showOnboarding))
                putString("module_title", title ?: oa.context.getString(com.zendelix.navigation.R.string.register))
                putBoolean("wait_for_profile_sync", waitForProfileSync)
                putString("success_target_menu_item_type", targetMenuItem?.rawValue)
            }

            return WebLoginFragment().apply { arguments = args }
        }

        @Keep
        fun forLogin(oa: OAX, title: String? = null, emailAddress: String, targetMenuItem: MainMenuType? = null): WebLoginFragment {
            val args = Bundle().apply {
                putString("url", oa.community().user().getLoginUrl(emailAddress))
                putString("module_title", title ?: oa.context.getString(com.zendelix.navigation.R.string.register))
                putString("success_target_menu_item_type", targetMenuItem?.rawValue)
            }

            // Cookies are cleared and cookie acceptance is switched on at build time, so the login
            // page starts without cookies left from an earlier session.
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies { }
            cookieManager.setAcceptCookie(true)

            return WebLoginFragment().apply { arguments = args }
        }

        /**
         * Reads two values in a chain: the token is requested only if the provider value maps to a
         * SingleSignOnProvider. The callback therefore gets either both values or (null, null),
         * and never runs when webView is null.
         */
        fun fetchSsoProvider(webView: WebView?, callback: (SingleSignOnProvider?, String?) -> Unit) {
            evaluateJs(webView, "oa.i.IRegistrationProcess.getSsoProvider()") {
                val provider = SingleSignOnProvider.from(it)
                when {
                    provider == null -> callback(null, null)
                    else -> {
                        evaluateJs(webView, "oa.i.IRegistrationProcess.getSsoToken()") {
                            when {
                                it != null -> callback(provider, it)
                                else -> callback(null, null)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Uses the same two-step pattern as fetchSsoProvider. The page getters come from the
         * registration process after a sign-up and from the login utilities otherwise. A missing
         * username skips the password call, and either gap yields (null, null).
         */
        fun fetchUsername(webView: WebView?, wasSignUp: Boolean, callback: (String?, String?) -> Unit) {
            evaluateJs(webView, if (wasSignUp) "oa.i.IRegistrationProcess.getUsername()" else "oa.util.login.getUsername()") { username ->
                if (username == null) {
                    callback(null, null)
                } else {
                    evaluateJs(webView, if (wasSignUp) "oa.i.IRegistrationProcess.getPassword()" else "oa.util.login.getPassword()") {
                        if (it != null) {
                            callback(username, it)
                        } else {
                            callback(null, null)
                        }
                    }
                }
            }
        }

        /**
         * Gives the callback null for a missing, empty or literal "null" result, and otherwise the
         * result text. A string result is decoded from its JSON form, so "a\"bc" in quotes becomes
         * a"bc. A WebView of null means the callback never runs.
         */
        fun evaluateJs(webView: WebView?, jsFunction: String, callback: (String?) -> Unit) {
            // Example: a page returning 42 delivers "42", which has no surrounding quotes and is
            // passed on as is. The length check matters because a lone quote character both starts
            // and ends with a quote yet has length 1, so it also passes through unchanged rather
            // than going to the JSON tokener.
            webView?.evaluateJavascript(jsFunction) {
                var value = it
                if (value.isNullOrEmpty() || value.equals("null", ignoreCase = true)) {
                    callback(null)
                } else {
                    // String results arrive JSON-encoded, wrapped in quotes
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length >= 2) {
                        value = JSONTokener(value).nextValue().toString()
                    }
                    callback(value)
                }
            }
        }
    }

    /**
     * Exposed to page scripts under the name "WebLogin" by configureWebView. Its methods are
     * called from page JavaScript, not from Kotlin code.
     */
    private inner class WebLoginBridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Any message other than "goBack" is ignored. Like the title change, the stack is
            // closed on the main thread.
            if (message == "goBack") {
                getHandler().post { closeWebViewStack() }
            }
        }

        /**
         * The page reports its title here. The update is posted through the handler because
         * JavascriptInterface methods are called off the UI thread, and the toolbar must be
         * changed on it.
         */
        @JavascriptInterface
        fun notifyTitleChange(title: String) {
            getHandler().post {
                toolbar?.title = title
            }
        }
    }

    /**
     * The login result itself is ignored, and routing uses only the arguments. If a success target
     * exists and is not visible, it is selected and the method returns. Otherwise, including when
     * the target is already visible, COMMUNITY is tried, and if that selection does not return
     * true the MyPageFragment is shown instead.
     */
    override fun onLoginResult(fragment: LoginFragment, loginResult: JavaResult<Session>?) {
        onToolbarUpdate()

        MainMenuType.fromRawValue(arguments?.getString("success_target_menu_item_type"))?.let {
            if (delegate?.isMenuItemVisible(it) != true) {
                delegate?.selectMenuItem(it)
                return
            }
        }

        if (delegate?.selectMenuItem(MainMenuType.COMMUNITY) != true) {
            delegate?.showFragment(MyPageFragment.newInstance(), null)
        }
    }

    /**
     * Caching is turned off and history and cache are cleared so that no earlier login pages or
     * responses are reused. The bridge name must match the "WebLogin" object used by the script in
     * onPageLoaded.
     */
    override fun configureWebView(webView: WebView) {
        super.configureWebView(webView)

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearHistory()
        webView.clearCache(true)

        if (arguments?.getBoolean("is_facebook_login", false) == true) {
            // Facebook login is loaded with a plain Safari user agent
            webView.settings.userAgentString = "Safari"
        }

        webView.addJavascriptInterface(WebLoginBridge(), "WebLogin")
    }

    /**
     * The Google helper checks the result and returns a provider/token pair only for a result it
     * can use. A non-null pair finishes sign-in the same way as a direct return from
     * GoogleSignInHelper.signIn in handleUrl.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)?.let { completeNativeSignIn(it.first, it.second) }
    }

    /**
     * A URL containing "sign-in.xhtml" keeps loading in this same fragment. Any other URL,
     * including null, gets a new WebLoginFragment that copies all current arguments, so routing
     * targets and flags carry over, with only "url" replaced.
     */
    override fun createChildModule(url: String?, showCloseMenu: Boolean): WebViewModuleFragment {
        if (url != null && url.contains("sign-in.xhtml")) {
            return this
        }

        val args = Bundle().apply {
            arguments?.let { putAll(it) }
            putString("url", url)

            url?.let {
                // A Facebook connect URL turns on the Facebook user agent for the child. The
                // copied arguments may already hold the flag from this fragment.
                if (it.contains("/alpportal.facebook.connect.ctrl?")) {
                    putBoolean("is_facebook_login", true)
                }
            }
        }

        return WebLoginFragment().apply { arguments = args }
    }
}
