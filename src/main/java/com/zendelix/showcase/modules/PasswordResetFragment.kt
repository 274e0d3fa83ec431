/*
 * Shows the password reset page in a web view and watches for the app URL it navigates to when the
 * reset is done. handleUrl claims only URLs whose scheme matches either app scheme and whose host
 * is the changed-password host. It then reads the credentials from the web view, prepares a
 * community login, requests a community sync, pops this screen and switches to the community menu
 * if that menu is not already active. createWithTitle builds the reset URL from the token.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.menu.MainMenuType
import app.snippet.Logger2

class PasswordResetFragment : WebViewModuleFragment() {

    override fun handleUrl(url: String?): Boolean {
        if (url == null) {
            return false
        }
        val uri = Uri.parse(url)
        // Scheme and host are compared ignoring case, so an upper-case scheme still matches; any
        // other URL returns false and is not claimed.
        if (uri == null || (
                    !getString(R.string.app_uri_scheme_generic).equals(
                        uri.scheme,
                        ignoreCase = true
                    ) &&
                            !getString(com.zendelix.navigation.R.string.app__url_scheme).equals(
                                uri.scheme,
                                ignoreCase = true
                            )
                    ) ||
            !getString(R.string.app_uri_host_changed_password).equals(
                uri.host,
                ignoreCase = true
            )
        ) {
            return false
        }
        // The screen is popped whether or not both username and password were found.
        WebLoginFragment.fetchUsername(webView, true) { username, password ->
            if (username != null && password != null) {
                oax.community().user().prepareLogin(username, password)
                RepositoryManager.instance(context).requestCommunitySync()
                delegate.popBackStack()

                // Selects the community menu only when it is not already active.
                if (!delegate.isMenuTypeActive(MainMenuType.COMMUNITY)) {
                    delegate.selectMenuType(MainMenuType.COMMUNITY)
                }
            } else {
                Logger2.log(PasswordResetFragment::class.java.name, "Failed to extract LoginData")
                delegate.popBackStack()
            }
        }
        // Returns true for a matching URL whatever the credential lookup later finds.
        return true
    }

    companion object {
        @JvmStatic
        @Keep
        fun newInstance(oa: OAX, token: String): PasswordResetFragment {
            return createWithTitle(oa, token)
        }

        @Keep
        fun createWithTitle(oa: OAX, token: String, title: String? = null): PasswordResetFragment {
            Bundle().also {
                it.putString("url", oa.community().user().getResetPasswordUrl(false, token))
                it.putString(
                    "module_title",
                    title ?: oa.context.getString(com.zendelix.navigation.R.string.community_changePassword)
                )
                // Returns from inside also, so the bundle is attached as the new fragment's
                // arguments.
                return PasswordResetFragment().apply { arguments = it }
            }
        }
    }
}
