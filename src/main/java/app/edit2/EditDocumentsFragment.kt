/*
 * Shows an editable list of documents that always ends with an "add" row, and hands user choices
 * back to the host through Listener. The host pushes data in with showDocuments; DocumentAdapter
 * stores it with a trailing null placeholder and animates changes with DiffUtil. Tapping the add
 * row checks user presence, then opens a PDF content picker whose result comes back through
 * onActivityResult as onDocumentPicked. Tapping a document opens a dialog whose View or Delete
 * choice comes back through onClick as onDocumentAction. The adapter is created in onCreate, so
 * showDocuments must not be called before then.
 */
package app.edit2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.annotation.Keep
import comments.SharedElementTransitions
import app.dialog.AlertDialogFragment
import app.menu.OoiNavigator
import app.paging.TreeItemAdapter
import app.snippet.TextViewHelper
import formatting.TextFormatter
import app.ui.binding.LayoutHolder
import app.ui.MembershipGates.observeUserPresence
import display.DensityUtils
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DisplayOptions
import de.alpstein.alpregio.HistorischesWeserbergland.R

class EditDocumentsFragment : BaseFragment(), AlertDialogFragment.ButtonClickListener, SharedElementTransitions.SharedElementProvider {

    /**
     * Gets every dialog choice and picked URI; all calls use ?. so a null listener silently drops
     * them.
     */
    @BaseFragment.Delegate
    var listener: Listener? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Created in onCreate; touching it earlier, for example through showDocuments, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DocumentAdapter

    /**
     * Update the list of documents to display.
     */
    fun showDocuments(documents: List<Document>) {
        adapter.updateDocuments(documents)
    }

    /**
     * Returns an empty list when the view does not exist yet or the layout manager is not linear;
     * extras are ignored.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val pairs = ArrayList<Pair<View, String>>()
        val recyclerView = recyclerView ?: return emptyList()
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return emptyList()

        // With no items both positions are -1, so the loop runs once, findViewByPosition returns
        // null and nothing is added.
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        for (i in firstPosition..lastPosition) {
            val child = layoutManager.findViewByPosition(i) ?: continue
            val transitionName = ViewCompat.getTransitionName(child) ?: continue
            pairs.add(Pair.create(child, transitionName))
        }

        return pairs
    }

    // From AlertDialogFragment.ButtonClickListener
    override fun onClick(dialog: AlertDialogFragment, button: Int) {
        // Matches the tag used by showDialogIfAbsent in onDocumentClick, so clicks from other
        // dialogs are ignored.
        if (dialog.tag == "update_document_dialog") {
            // The document id was stored as the only tag when the dialog was built.
            val documentId = dialog.getTags()?.getOrNull(0)
            if (documentId != null) {
                dialog.dismiss()

                // Indices follow the item order View then Delete in onDocumentClick; any other
                // value just dismisses.
                if (button == 0) {
                    listener?.onDocumentAction(this, documentId, Action.VIEW)
                } else if (button == 1) {
                    listener?.onDocumentAction(this, documentId, Action.REMOVE)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 is the one passed to startActivityForResult in onAddClick; a cancelled or
        // data-less result is dropped.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    listener?.onDocumentPicked(this, uri)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always sets arguments, even when the title is null, so this only fails for
        // instances created another way.
        arguments ?: throw IllegalArgumentException("Can not be started without images parameter")
        adapter = DocumentAdapter()

        // Restores the list saved in onSaveInstanceState; no RecyclerView is attached yet, so
        // onCreateView redraws it.
        if (savedInstanceState != null) {
            val documents = BundleUtils.getDocuments(savedInstanceState, "documents")
            showDocuments(documents)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_documents, inflater, container)

        val headerTextView = holder.findView<TextView>(R.id.text_title)
        TextViewHelper.setTextOrHide(headerTextView, arguments?.getString("header_title"))

        // The list id comes from another package's R class, unlike the layout itself.
        recyclerView = holder.findView<RecyclerView>(com.zendelix.skyline.R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(this@EditDocumentsFragment.context, RecyclerView.VERTICAL, false)
            adapter = this@EditDocumentsFragment.adapter
            addItemDecoration(
                TreeItemAdapter(
                    requireContext(),
                    // A 1 dp line between the rows.
                    DisplayOptions.newBuilder().setTextSize(1).setVerified(true).build()
                )
            )
        }

        // Rebinds all rows because documents may have changed while no view was attached.
        adapter.notifyDataSetChanged()

        return holder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The placeholder is excluded, so only real documents are saved.
        val documents = adapter.getNonNullDocuments()
        BundleUtils.putDocuments(outState, "documents", documents)
    }

    private inner class DocumentAdapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Starts with just the placeholder, so the add row shows before any data arrives;
         * updateDocuments keeps null as the last element.
         */
        private val documents = mutableListOf<Document?>(null)
        /**
         * Caches the theme lookup; it is resolved once, from the first bound row's context.
         */
        private var backgroundResId: Int? = null

        override fun getItemCount(): Int {
            return documents.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (backgroundResId == null) {
                val typedValue = TypedValue()
                val theme = holder.textView.context.theme
                theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                backgroundResId = typedValue.resourceId
            }

            // Rows are recycled, so each bind resets background, text, color, gravity and click
            // listener; skipping one would let a reused add row stay centered or keep the wrong
            // click action.
            holder.textView.setBackgroundResource(backgroundResId ?: 0)

            val document = documents[position]
            if (document == null) {
                holder.textView.setText(com.zendelix.navigation.R.string.add_document)

                val textColor = ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.customer_colors__link)
                holder.textView.setTextColor(textColor)

                holder.textView.gravity = Gravity.CENTER_HORIZONTAL

                holder.textView.setOnClickListener {
                    onAddClick(it)
                }
            } else {
                // Untitled documents fall back to a formatted string built from their id.
                val title = document.title
                    ?: TextFormatter.from(requireContext(), com.zendelix.navigation.R.string.document_value)
                        .put(document.id)
                        .format()
                holder.textView.text = title

                val textColor = ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.oa_black)
                holder.textView.setTextColor(textColor)

                holder.textView.gravity = Gravity.START

                holder.textView.setOnClickListener {
                    onDocumentClick(document, it)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val textView = TextView(parent.context).apply {
                // 16 sp text with 16 dp padding on every side.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)

                layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )

                val padding = DensityUtils.dpToPx(requireContext(), 16f)
                setPaddingRelative(padding, padding, padding, padding)
            }

            return ViewHolder(textView)
        }

        fun updateDocuments(documents: List<Document>) {
            // Snapshots the old rows before the list is mutated, because the diff callback
            // compares this copy with the new contents.
            val oldDocuments = this.documents.toList()

            this.documents.clear()
            this.documents.addAll(documents)
            this.documents.add(null)

            // A size of 1 means only the placeholder remains.
            if (this.documents.size == 1) {
                notifyDataSetChanged() // If there are no documents then we have nothing to diff
            } else {
                val diffCallback = object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int {
                        return oldDocuments.size
                    }

                    override fun getNewListSize(): Int {
                        return this@DocumentAdapter.documents.size
                    }

                    // Items match only when equal, so a changed document shows as a removal plus
                    // an insertion. Example: old [A, null], new [A, B, null] gives one insertion
                    // at position 1.
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return areContentsTheSame(oldItemPosition, newItemPosition)
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        // Placeholder rows compare as equal (null == null), so the add row stays
                        // in place.
                        return oldDocuments[oldItemPosition] == this@DocumentAdapter.documents[newItemPosition]
                    }
                }

                DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
            }
        }

        /**
         * Return a copy of the current list of documents without the dummy placeholder.
         */
        fun getNonNullDocuments(): List<Document> {
            // Returns a new list; the adapter's own list is not exposed.
            val nonNullDocuments = mutableListOf<Document>()
            for (document in documents) {
                if (document != null) {
                    nonNullDocuments.add(document)
                }
            }

            return nonNullDocuments
        }

        private fun onAddClick(view: View) {
            // A user who is not present gets a login dialog instead of the picker.
            observeUserPresence(this@EditDocumentsFragment) { userPresent ->
                if (!userPresent) {
                    OoiNavigator.showLoginDialog(this@EditDocumentsFragment, tag = "login_dialog")
                } else {
                    // Request code 1 is what onActivityResult checks before handing the URI to the
                    // listener.
                    startActivityForResult(IntentFactory.createGetContentChooser("", "application/pdf"), 1)
                }
            }
        }

        private fun onDocumentClick(document: Document, view: View) {
            // The order of these entries defines the button indices handled in onClick.
            val itemNames = ArrayList<String>()
            itemNames.add(getString(com.zendelix.navigation.R.string.view))
            itemNames.add(getString(com.zendelix.navigation.R.string.delete))

            val dialog = AlertDialogFragment
                    .builder()
                    .setTitle(getString(com.zendelix.navigation.R.string.image_choose))
                    .setNegativeButton(getString(com.zendelix.navigation.R.string.cancel))
                    .setItems(itemNames)
                    .setTags(CollectionUtils.wrap(document.id))     // Keep track of the document id in the dialog tags
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                    .build()

            // Uses the tag onClick checks; a dialog already shown under this tag is not shown
            // twice.
            showDialogIfAbsent(dialog, "update_document_dialog")
        }
    }

    /**
     * Each row is a single TextView built in code, with no layout file.
     */
    private class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * The dialog choice reported through onDocumentAction.
     */
    enum class Action {
        VIEW,
        REMOVE,
    }

    /**
     * Implemented by the host, which owns the document list and calls showDocuments again after
     * acting.
     */
    interface Listener {
        fun onDocumentAction(fragment: EditDocumentsFragment, id: String, action: Action)

        fun onDocumentPicked(fragment: EditDocumentsFragment, uri: Uri)
    }

    companion object {
        @Keep
        fun newInstance(title: String?): EditDocumentsFragment {
            val args = Bundle().apply {
                putString("header_title", title)
            }
            return EditDocumentsFragment().apply {
                arguments = args
            }
        }
    }
}
