/*
 * Shows a ReviewDialogFragment, which starts the in-app review flow through the activity-scoped
 * InAppReviewViewModel and dismisses itself once that flow ends. The show methods return early for
 * a null host or one that cannot commit fragment transactions.
 */
package inappreview

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.zendelix.showcase.framework.BaseFragment
import app.dialog.BaseDialogFragment2
import app.extensions.canExecuteTransaction

object ReviewDialogs {

    @JvmStatic
    fun showDialog(activity: FragmentActivity?) {
        // A null tag adds the fragment without a tag.
        showDialogWithTag(activity, null)
    }

    @JvmStatic
    fun showDialogWithTag(activity: FragmentActivity?, tag: String? = null) {
        if (activity == null) return

        // Check that it is possible to commit transactions
        if (!activity.canExecuteTransaction()) return

        createFragment().show(activity.supportFragmentManager, tag)
    }

    @JvmStatic
    fun showDialogForFragment(fragment: BaseFragment?, tag: String?) {
        if (fragment == null) return

        // Check that it is possible to commit transactions
        if (!fragment.canExecuteTransaction()) return

        fragment.showDialogIfAbsent(createFragment(), tag)
    }

    @JvmStatic
    fun checkContext(context: Context) {
    }

    /**
     * Each show path gets a new fragment here. Its view model is shared per activity, so a second
     * fragment sees a flow already running.
     */
    fun createFragment(): BaseDialogFragment2 {
        return ReviewDialogFragment.newInstance()
    }
}
