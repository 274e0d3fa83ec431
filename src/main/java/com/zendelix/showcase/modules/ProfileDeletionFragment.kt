/*
 * Shows a profile deletion web page and watches the URLs it loads for one whose last path segment
 * marks completion. On that URL it records the deletion, pops back to the SettingsFragment entry
 * and consumes the URL. When stopped, it publishes the recorded flag as a fragment result.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.setFragmentResult
import com.zendelix.showcase.settings.SettingsFragment

class ProfileDeletionFragment : WebViewModuleFragment() {
    private var profileDeleted = false

    companion object Factory {
        @JvmStatic
        fun newInstance(
            url: String,
            title: String?
        ): ProfileDeletionFragment {
            val args = Bundle().apply {
                putString("url", url)
                putString("module_title", title)
            }

            val result = ProfileDeletionFragment()
            result.arguments = args
            return result
        }
    }

    /**
     * Returns true only for the completion page. A null URL or any other path returns false.
     */
    override fun handleUrl(url: String?): Boolean {
        url?.let { uriString ->
            Uri.parse(uriString)?.let { uri ->
                if (uri.lastPathSegment == "profile-deleted.html") {
                    profileDeleted = true
                    delegate.popBackStack(SettingsFragment::class.java.name)
                    return true
                }
            }
        }

        return false
    }

    override fun onPageLoaded() {
        super.onPageLoaded()

        // Clears the web view history after each page load, so back navigation inside the web view
        // cannot return to earlier pages.
        webView?.clearHistory()
    }

    /**
     * Runs on every stop, so the result reports false if the completion page was never reached.
     */
    override fun onStop() {
        // Publishes whether the profile has been deleted as a fragment result.
        setFragmentResult("profile_deletion_module_fragment_profile_deleted",
            Bundle().apply { putBoolean("profile_deleted", profileDeleted) }
        )

        super.onStop()
    }
}
