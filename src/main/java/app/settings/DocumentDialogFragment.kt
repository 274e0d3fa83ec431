/*
 * Shows a progress dialog while DocumentViewModel loads a document, then hands the resulting file
 * to a viewer app. The arguments carry either a Document or a Uri. onCreate obtains the view
 * model, onActivityCreated picks the source and observes the loaded file, and openFile turns that
 * file into a FileProvider content URI inside an ACTION_VIEW intent. The dialog dismisses itself
 * after each result, whether the file opened, failed to load or found no app.
 */
package app.settings

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.dialog.BaseDialogFragment2
import app.ui.binding.LayoutHolder
import app.viewmodel.DocumentViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import java.io.File

/**
 * Dialog fragment for showing a document loading animation and then starting the intent to either
 * open the provided [Document] or [Uri].
 */
class DocumentDialogFragment : BaseDialogFragment2() {

    lateinit var viewModel: DocumentViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The document is checked first, so if both arguments are present the Uri is ignored, and
        // with neither the fragment throws.
        val document = arguments?.let { BundleUtils.getDocument(it, KEY_ARGUMENT_DOCUMENT) }
        val uri = arguments?.getParcelable<Uri>(KEY_ARGUMENT_URI)

        val loadedDocument = when {
            document != null -> viewModel.loadFromDocument(document)
            uri != null -> viewModel.loadFromUri(uri)
            else -> throw IllegalArgumentException("Fragment must not be started without arguments")
        }
        loadedDocument.observe(delegate) { openFile(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before onActivityCreated, which relies on this lateinit field already being
        // set.
        viewModel = ViewModelProvider(this).get(DocumentViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The back button cancels the dialog, but touches outside it do not.
            setCancelable(true)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(
            de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_progress_dialog,
            inflater,
            container
        )

        return holder.view
    }

    private fun openFile(file: File?) {
        // A null file means loading failed, so only a connection toast is shown.
        if (file == null) {
            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
        } else {
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under its configured paths, otherwise this call throws.
            val uri = FileProvider.getUriForFile(requireContext(), "com.example.app.files", file)

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Without a matching activity, startActivity would throw ActivityNotFoundException, so
            // the user gets a toast instead.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(context, R.string.document_no_app, Toast.LENGTH_LONG).show()
            }
        }

        // This is reached on every outcome, so each emitted file closes the dialog.
        dismiss()
    }

    companion object {

        /**
         * The key for the [Document] instance in [arguments].
         */
        private const val KEY_ARGUMENT_DOCUMENT = "argument_document"

        /**
         * The key for the [Uri] instance in [arguments].
         */
        private const val KEY_ARGUMENT_URI = "argument_uri"

        @JvmStatic
        fun newInstance(document: Document): DocumentDialogFragment {
            // The document is stored under KEY_ARGUMENT_DOCUMENT, the key that onActivityCreated
            // reads back.
            val arguments = Bundle().apply {
                BundleUtils.put(this, KEY_ARGUMENT_DOCUMENT, document)
            }

            return DocumentDialogFragment().apply { this.arguments = arguments }
        }
    }
}
