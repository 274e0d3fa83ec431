/*
 * Sends and filters broadcasts about a dialog being shown or dismissed, keyed by dialog class and
 * tag. Both intent builders put the class name in the authority and the tag in the path of a
 * dialog-scheme URI. dialogFilterForTag matches that same shape, so a receiver registered with it
 * hears only one class and, optionally, one tag. onReceive turns the action into one of two hooks
 * for subclasses to override.
 */
package app.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.PatternMatcher
import androidx.annotation.Keep

open class DialogReceiver : BroadcastReceiver() {

    companion object {

        private const val ACTION_SHOWN = "com.zendelix.showcase.DIALOG_SHOWN"
        private const val ACTION_DISMISSED = "com.zendelix.showcase.DIALOG_DISMISSED"

        @Keep
        @JvmStatic
        fun shownIntent(dialogClass: Class<out BaseDialogFragment2>, tag: String) =
            Intent(ACTION_SHOWN, Uri.parse("dialog://${dialogClass.name}/$tag"))

        @Keep
        @JvmStatic
        fun dismissIntent(dialogClass: Class<out BaseDialogFragment2>, tag: String) =
            Intent(ACTION_DISMISSED, Uri.parse("dialog://${dialogClass.name}/$tag"))

        @Keep
        @JvmStatic
        fun dialogFilter(dialogClass: Class<out BaseDialogFragment2>) = dialogFilterForTag(dialogClass)

        // A null or "*" tag matches every dialog of the given class
        @Keep
        @JvmStatic
        fun dialogFilterForTag(dialogClass: Class<out BaseDialogFragment2>, tag: String? = null) = IntentFilter().apply {
            addAction(ACTION_SHOWN)
            addAction(ACTION_DISMISSED)
            addDataScheme("dialog")
            addDataAuthority(dialogClass.name, null)
            // The path match is literal, so a filter for tag "a" does not match an intent for tag
            // "ab".
            if (tag != null && tag != "*") {
                addDataPath("/$tag", PatternMatcher.PATTERN_LITERAL)
            }
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        // Class and tag are not checked here; which dialogs reach this receiver depends only on
        // the filter it was registered with.
        val data = intent.data ?: return
        if (data.scheme != "dialog") {
            return
        }
        when (intent.action) {
            ACTION_SHOWN -> onDialogShown()
            ACTION_DISMISSED -> onDialogDismissed()
        }
    }

    open fun onDialogShown() {

    }

    open fun onDialogDismissed() {

    }

}
