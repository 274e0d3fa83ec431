/*
 * newInstance stores the title and the list builder's bundle in the fragment arguments, so both
 * survive recreation. onCreate switches the dialog to a full-screen light theme without a title.
 * onCreateView inflates the layout, sets the toolbar title from the arguments, and adds the list
 * as a child fragment under a fixed tag. The list is built from the stored options, or from a
 * default builder when none were stored.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.dialog.BaseDialogFragment2
import app.extensions.canExecuteTransaction
import app.snippets.SnippetListFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * A full screen dialog with a title bar over a [SnippetListFragment] built from the given list
 * options. The navigation button closes it.
 */
class SnippetListDialogFragment : BaseDialogFragment2() {

    companion object {

        private const val ARG_TITLE = "title"
        private const val ARG_LIST_OPTIONS = "list_options"
        /**
         * The fixed tag lets onCreateView find a list that the child fragment manager has already
         * restored.
         */
        private const val LIST_TAG = "snippet_list_dialog_list"

        @JvmStatic
        fun newInstance(title: String?, options: SnippetListFragment.Builder): SnippetListDialogFragment =
            SnippetListDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putBundle(ARG_LIST_OPTIONS, options.toBundle())
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, or it has no effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_snippet_list, container, false)
        view.findViewById<Toolbar>(R.id.snippet_list_dialog_toolbar).apply {
            title = arguments?.getString(ARG_TITLE)
            setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            setNavigationOnClickListener { dismiss() }
        }

        // A list restored after recreation is kept, so it is never added twice.
        if (childFragmentManager.findFragmentByTag(LIST_TAG) == null && canExecuteTransaction()) {
            val options = arguments?.getBundle(ARG_LIST_OPTIONS)
            // Arguments missing after a restore fall back to the default builder rather than
            // failing.
            val list = (if (options != null) SnippetListFragment.newBuilder(options) else SnippetListFragment.newBuilder()).build()
            childFragmentManager.beginTransaction()
                .replace(R.id.snippet_list_dialog_container, list, LIST_TAG)
                .commit()
        }
        return view
    }
}
