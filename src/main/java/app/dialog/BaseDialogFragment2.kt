package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner

/**
 * Base of the app's dialogs: shows child dialogs once per tag, hands out a lifecycle owner that is safe to
 * observe with, and tells the parent fragment or activity when the dialog is dismissed.
 */
open class BaseDialogFragment2 : DialogFragment() {

    /** Told when a dialog is dismissed; implemented by the fragment or activity that showed it. */
    interface DialogDismissListener {
        fun onDialogDismissed(dialogFragment: BaseDialogFragment2?)
    }

    /** Fields filled by BaseFragment.injectDelegates, cleared again on detach. */
    private val delegateFields = ArrayList<java.lang.reflect.Field>()

    override fun onAttach(context: Context) {
        com.zendelix.showcase.framework.BaseFragment.injectDelegates(context, this, delegateFields)
        super.onAttach(context)
    }

    override fun onDetach() {
        com.zendelix.showcase.framework.BaseFragment.clearDelegates(this, delegateFields)
        super.onDetach()
    }

    /** The view's lifecycle owner while the view exists, else the dialog fragment itself. */
    val safeViewLifecycleOwner: LifecycleOwner
        get() = if (view != null) viewLifecycleOwner else this

    /** The lifecycle owner to observe with. */
    val delegate: LifecycleOwner
        get() = safeViewLifecycleOwner

    /**
     * Called when back is pressed while the dialog shows. Returns true when handled; otherwise the
     * dialog is cancelled as usual.
     */
    open fun onBackPressed(): Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        object : Dialog(requireContext(), theme) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() {
                if (!this@BaseDialogFragment2.onBackPressed()) {
                    super.onBackPressed()
                }
            }
        }

    fun showDialog(dialog: DialogFragment, tag: String?) {
        if (isStateSaved || !isAdded) return
        dialog.show(childFragmentManager, tag)
    }

    fun showDialogIfAbsent(dialog: DialogFragment, tag: String?) {
        if (tag == null || childFragmentManager.findFragmentByTag(tag) == null) {
            showDialog(dialog, tag)
        }
    }

    fun isAnyDialogShowing(): Boolean = childFragmentManager.fragments.any {
        it is DialogFragment && it.dialog?.isShowing == true && !it.isRemoving
    }

    fun hideKeyboard() {
        val view = view ?: return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (parentFragment as? DialogDismissListener ?: context as? DialogDismissListener)?.onDialogDismissed(this)
    }
}
