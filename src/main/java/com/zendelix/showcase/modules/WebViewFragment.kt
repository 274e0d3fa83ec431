/*
 * Web view module that adds popup windows, handling for portal URLs and orientation locking.
 * Window requests from page scripts reach onCreateChildWindow, which builds a second WebView
 * inside a dialog and hands it back through the WebViewTransport message. handleUrl catches portal
 * URLs. The connected-account callback starts a user-profile sync and pops back to the connected
 * accounts module. Other portal URLs on the API host get the active session token appended. onStop
 * posts a fragment result that asks for the connected accounts to be refreshed.
 */
package com.zendelix.showcase.modules

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.setFragmentResult
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.weather.ConnectedAccountsModule

class WebViewFragment : WebViewModuleFragment() {

    private var childWebView: WebView? = null
    private var dialog: AlertDialog? = null

    /**
     * Only one popup is open at a time, because any current dialog is dismissed first. The method
     * returns true only when resultMsg carries a WebViewTransport. That transport gets the child
     * view and is sent to its target; false tells the WebView that no window was created.
     */
    override fun onCreateChildWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        dialog?.dismiss()
        childWebView = WebView(requireContext())
        childWebView?.apply {
            webViewClient = UrlWebViewClient()

            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Third-party cookies are allowed for both the popup and the parent, so login
                // flows that span both keep their session.
                setAcceptThirdPartyCookies(childWebView, true)
                setAcceptThirdPartyCookies(webView, true)
            }

            settings.apply {
                javaScriptEnabled = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                setDomStorageEnabled(true)
                setUseWideViewPort(true)
                setCacheMode(WebSettings.LOAD_NO_CACHE)
                setJavaScriptCanOpenWindowsAutomatically(true)
                setSupportMultipleWindows(true)
                userAgentString = "Safari"
            }

            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // A page in the popup that calls window.close() dismisses the dialog.
            webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    dialog?.dismiss()
                    dialog?.hide()
                }
            }
        }

        dialog = AlertDialog.Builder(requireContext()).create().apply {
            setTitle("")
            setView(childWebView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            // The local copy makes the dismiss listener destroy the view made for this dialog,
            // even after a later popup replaces childWebView.
            val child = childWebView
            setOnDismissListener { child?.destroy() }
            setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close)) { _, _ ->
                childWebView?.destroy()
                dismiss()
            }
            show()
            // Clearing these flags after show() lets the soft keyboard open for input fields in
            // the popup page.
            window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
        }

        return (resultMsg?.obj as? WebView.WebViewTransport)?.apply {
            webView = childWebView
            resultMsg?.sendToTarget()
        } != null
    }

    /**
     * Clearing history after every load means back navigation in the web view never returns to an
     * earlier page.
     */
    override fun onPageLoaded() {
        super.onPageLoaded()
        // Clear any built-up history
        webView?.clearHistory()
    }

    /**
     * Returns true when the URL is consumed here and false when the base class should load it. For
     * example, /alpportal/x on the API host with no token is reloaded with the session token
     * appended. The reloaded URL then carries a token and falls through, so it does not loop. With
     * no active session, the URL also falls through unchanged.
     */
    override fun handleUrl(url: String?): Boolean {
        url?.let { Uri.parse(it) }?.let { parsedUrl ->
            if (parsedUrl.path?.startsWith("/alpportal/alpportal.connected.account.ctrl") == true) {
                // A user-profile sync is requested so that the newly connected account shows up
                // after the pop.
                RepositoryManager.instance(requireContext())
                    .requestSync(SyncTrigger.USER, Repository.Type.USER_PROFILE)
                delegate.popBackStackTo(ConnectedAccountsModule::class.java.name)
                return true
            }

            // Append the current auth token if need be instead of loading the URL, on the portal's own host only
            if (parsedUrl.path?.startsWith("/alpportal") == true &&
                parsedUrl.authority.equals(oax.getConfiguration().getApiServer().authority, ignoreCase = true)) {
                val token = parsedUrl.getQueryParameter("token")
                if (token.isNullOrBlank()) {
                    oax.communityX().user().getActiveSession()?.token?.let { auth ->
                        setUrlAndLoad(parsedUrl.buildUpon().appendQueryParameter("token", auth).build().toString())
                        return true
                    }
                }
            }
        }

        return false
    }

    override fun onPause() {
        super.onPause()
        // Releases the orientation lock set in onResume.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onResume() {
        super.onResume()

        // Locks the screen to the sensor-driven form of the current orientation while this
        // fragment is resumed.
        if (resources.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onStop() {
        // Runs on every stop, not only after an account was connected.
        Bundle().apply {
            putBoolean("refresh_connected_accounts", true)
        }.also {
            setFragmentResult("connect_account_module_fragment_refresh_connected_accounts", it)
        }

        super.onStop()
    }

    override fun configureWebView(webView: WebView) {
        super.configureWebView(webView)

        // Facebook pages get the "Safari" user agent, all other pages the SDK's
        if ((currentUrl?.let { Uri.parse(it)?.host } != "www.facebook.com") && (currentUrl?.let { Uri.parse(
                it
            )?.host } != "m.facebook.com")
        ) {
            webView.settings.userAgentString = oax.userAgent
        } else if (currentUrl?.let { Uri.parse(it)?.host } == "www.facebook.com") {
            webView.settings.userAgentString = "Safari"
        } else if (currentUrl?.let { Uri.parse(it)?.host } == "m.facebook.com") {
            webView.settings.userAgentString = "Safari"
        }

        webView.settings.apply {
            setDomStorageEnabled(true)
            setUseWideViewPort(true)
        }

        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // Disable caching
        webView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE)

        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView.settings.setSupportMultipleWindows(true)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }

    override fun createChildModule(url: String?, showCloseMenu: Boolean): WebViewModuleFragment {
        // Throws if url is null.
        return newInstance(url!!)
    }

    /**
     * Returning false lets the popup load every URL itself instead of passing it to another app.
     */
    class UrlWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(url: String): WebViewFragment {
            val args = Bundle()
            args.putString("url", url)
            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
