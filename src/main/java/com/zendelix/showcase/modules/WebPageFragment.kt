package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.IntentFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog.DialogReceiver
import app.paywall.PaywallCarouselDialogFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Web view module showing the exit interview page of the active user.
 */
public class WebPageFragment : WebViewModuleFragment() {

    public companion object {
        /**
         * Returns `null` if there is no active session with a token.
         */
        @JvmStatic
        fun newInstance(oa: OAX): WebPageFragment? {
            // The exit interview URL needs a session token, so no fragment is built without one.
            val session = oa.communityX().user().getActiveSession()
            val token = session?.token
            if (token == null) {
                return null
            }
            val url = oa.community().user().getExitInterviewUrl(token)

            val arguments = Bundle()
            arguments.putString("url", url)
            arguments.putInt(
                "module_toolbar_menu_id",
                R.menu.webview_close_menu
            )

            val fragment = WebPageFragment()
            fragment.setArguments(arguments)

            return fragment
        }
    }

    /**
     * Closes the web view stack when the paywall dialog event is received.
     */
    private val subscriptionListener: DialogReceiver = object : DialogReceiver() {
        override fun onDialogDismissed() {
            super.onDialogDismissed()

            // Dismissal of the paywall dialog closes the whole web view stack, not just this page.
            closeWebViewStack()
        }
    }

    /**
     * Opens linked pages in a new [WebPageFragment] that keeps this fragment's arguments.
     */
    override fun createChildModule(url: String?, showCloseMenu: Boolean): WebViewModuleFragment {
        // Copies all arguments, including the toolbar menu id, then replaces only the URL.
        val arguments = Bundle()
        this.arguments?.let {
            arguments.putAll(it)
        }
        arguments.putString("url", url)

        val fragment = WebPageFragment()
        fragment.setArguments(arguments)

        return fragment
    }

    /**
     * Augments [WebViewModuleFragment.handleUrl] with the app's own links for
     *
     *  * a cancelled exit interview, and
     *  * opening the subscriptions screen.
     *
     * @param url The URL to be handled
     * @return `true` if the URL has been handled
     */
    override fun handleUrl(url: String?): Boolean {
        // Base handling wins; this method only sees URLs the superclass declined.
        if (super.handleUrl(url)) {
            return true
        }
        url?.let {
            Uri.parse(url)?.let { uri ->
                val genericUriScheme = getString(R.string.app_uri_scheme_generic)
                val ourUriScheme = getString(com.zendelix.navigation.R.string.app__url_scheme)
                // Scheme matching ignores case; host matching below is exact.
                if (genericUriScheme.equals(uri.scheme, true) ||
                    ourUriScheme.equals(uri.scheme, true)) {
                    if (uri.host == getString(R.string.app_uri_host_user_cancelled)) {
                        closeWebViewStack()
                        return true
                    }
                    if (uri.host == getString(R.string.app_uri_host_cancel_subscription)) {
                        // The stack is closed before starting the activity so the subscriptions
                        // screen is not stacked above the web pages.
                        IntentFactory.createSubscriptionsIntent(requireContext(), null).let {
                            // close the web view stack before opening the subscriptions screen
                            closeWebViewStack()
                            startActivity(it)
                        }
                        return true
                    }
                }
            }
        }
        // Any other URL, null, or an unmatched scheme or host stays unhandled.
        return false
    }

    override fun onStart() {
        super.onStart()

        // Registered in onStart and removed in onStop, so paywall events are only received while
        // the fragment is started.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            subscriptionListener,
            DialogReceiver.dialogFilter(PaywallCarouselDialogFragment::class.java))
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(subscriptionListener)
    }
}
