/*
 * Opens a web page in a WebView module fragment and keeps its "token" query parameter in step with
 * the active session. The check runs once in onCreate and again on each emission of the shared
 * user data. If a token is present but the URL has none, the delegate is popped to its root and a
 * new instance with the token appended is pushed. If there is no token but the URL carries one, a
 * new instance with it stripped is pushed instead.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import app.viewmodel.SharedUserViewModel

class AuthenticatedUrlFragment : WebViewModuleFragment() {

    companion object {

        @JvmStatic
        fun newInstance(
            url: String?,
            title: String? = null,
            triggerSyncOnClose: Boolean = false
        ) = AuthenticatedUrlFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("module_title", title)
                putBoolean(syncOnCloseKey, triggerSyncOnClose)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openUrlWithToken()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each user change re-runs the check, so logging in or out swaps the page for the matching
        // URL.
        SharedUserViewModel.userFor(this).observe(observerLifecycleOwner()) {
            openUrlWithToken()
        }
    }

    private fun openUrlWithToken() {
        val actualUrl = currentUrl ?: return

        val token = oax.communityX().user().getActiveSession()?.token
        val uri = Uri.parse(actualUrl)

        if (token != null && uri.getQueryParameter("token").isNullOrEmpty()) {
            delegate.popToRoot()
            delegate.pushFragment(
                newInstance(
                    url = appendToken(uri, token).toString(),
                    title = getTitle(),
                    triggerSyncOnClose = arguments?.getBoolean(syncOnCloseKey, false) ?: false
                ),
                null
            )
        } else if (token == null && !uri.getQueryParameter("token").isNullOrEmpty()) {
            // This branch does not pass triggerSyncOnClose, so the new instance gets the default
            // false.
            delegate.popToRoot()
            delegate.pushFragment(
                newInstance(
                    url = stripToken(uri).toString(),
                    title = getTitle()
                ),
                null
            )
        }
    }

    private fun appendToken(uri: Uri, token: String): Uri {
        return uri.buildUpon()
            .appendQueryParameter("token", token)
            .build()
    }

    /**
     * Rebuilds the query without "token": "?a=1&token=t&b=2" becomes "?a=1&b=2"; getQueryParameter
     * gives the first value, so a repeated name keeps one value.
     */
    private fun stripToken(uri: Uri): Uri {
        val names = uri.queryParameterNames
        return uri.buildUpon().clearQuery().apply {
            for (name in names) {
                if (name != "token") {
                    appendQueryParameter(name, uri.getQueryParameter(name))
                }
            }
        }.build()
    }

}
