/*
 * Shows a dialog the user cannot cancel while UriCopyViewModel copies source uris to target uris,
 * then reports the results to a CopyFileListener and closes itself. The companion newInstance
 * methods store the sources and targets as two parallel parcelable lists in the arguments.
 * onCreate obtains the view model, and onActivityCreated rebuilds the pairs, starts the copy and
 * observes its result. The view is inflated from a progress dialog layout.
 */
package app.settings

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.dialog.BaseDialogFragment
import app.ui.binding.LayoutHolder
import app.viewmodel.UriCopyViewModel
import com.huawei.wearengine.R.id
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R.layout

/**
 * Non-cancellable progress dialog that copies files from their source uris to their target uris.
 */
class CopyFileDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: UriCopyViewModel

    private lateinit var messageView: TextView

    @BaseFragment.Delegate
    private var listener: CopyFileListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Missing arguments throw, so the fragment only works when it is built through
        // newInstance.
        val fromUris: List<Uri> = arguments?.getParcelableArrayList<Uri>(
            ARGUMENT_FROM_MULTIPLE_URI_CODE
        ) ?: throw IllegalArgumentException(
            "missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods"
        )
        val toUris: List<Uri> = arguments?.getParcelableArrayList<Uri>(
            ARGUMENT_TO_MULTIPLE_URI_CODE
        ) ?: throw IllegalArgumentException(
            "missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods"
        )
        // Pairs each source with the target at the same index. newInstance writes the keys and
        // values of one map, which iterate in the same order, so the two lists line up. For
        // example, sources [a, b] and targets [x, y] give {a=x, b=y}.
        val uris: Map<Uri, Uri> = fromUris
            .mapIndexed { index, uri -> uri to toUris[index] }
            .toMap()
        val liveData = viewModel.getCopiedUris(uris)
        // A null or empty result reaches the listener once, with null. Otherwise the listener gets
        // one call per copied uri. In both cases the dialog dismisses itself after the callbacks.
        liveData.observe(delegate, Observer { uriList: List<Uri>? ->
            if (uriList.isNullOrEmpty()) {
                listener?.onFileCopied(this, null)
            } else {
                for (uri in uriList) {
                    listener?.onFileCopied(this, uri)
                }
            }
            dismiss()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onActivityCreated, which relies on viewModel already being set.
        viewModel = ViewModelProvider(this).get(UriCopyViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Turning off back-press and outside-touch cancellation keeps the dialog up until the copy
        // result arrives.
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val holder = LayoutHolder.inflate(
            layout.fragment_progress_dialog,
            inflater,
            container
        )
        messageView = holder.findView(com.huawei.wearengine.R.id.message)
        return holder.view
    }

    interface CopyFileListener {
        fun onFileCopied(fragment: CopyFileDialogFragment, resultUri: Uri?)
    }

    companion object {

        private const val ARGUMENT_FROM_MULTIPLE_URI_CODE = "argument_from_multiple_uri"
        private const val ARGUMENT_TO_MULTIPLE_URI_CODE = "argument_to_multiple_uri"

        /**
         * Creates a new dialog fragment to copy a file from fromUri to toUri.
         */
        @JvmStatic
        fun newInstance(fromUri: Uri, toUri: Uri): CopyFileDialogFragment {
            return newInstance(mapOf(fromUri to toUri))
        }

        /**
         * Creates a new dialog fragment to copy files from fromUris to the respective toUris.
         */
        @JvmStatic
        fun newInstance(uris: Map<Uri, Uri>): CopyFileDialogFragment {
            val args = Bundle().apply {
                putParcelableArrayList(
                    ARGUMENT_FROM_MULTIPLE_URI_CODE,
                    ArrayList(
                        uris.keys
                    )
                )
                putParcelableArrayList(
                    ARGUMENT_TO_MULTIPLE_URI_CODE,
                    ArrayList(uris.values)
                )
            }
            return CopyFileDialogFragment().apply {
                arguments = args
            }
        }
    }
}
