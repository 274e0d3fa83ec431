package com.zendelix.showcase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.dialog.BaseDialogFragment
import app.ui.binding.LayoutHolder
import app.viewmodel.ShareViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Loads the sharing link of an OoI and hands it, with the OoI's title as subject, to the
 * system's share options. The dialog shows a progress while the link loads and closes once the
 * share options are opened.
 */
class ShareOptionsDialog : BaseDialogFragment() {

    private lateinit var viewModel: ShareViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutHolder.inflate(R.layout.alert_dialog_layout_progress, inflater, container).apply {
            findView<TextView>(R.id.progress_message).setText(R.string.share_link_loading)
        }.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val id = requireArguments().getString(ARG_ID) ?: throw IllegalArgumentException("ShareOptionsDialog needs an id")
        val title = requireArguments().getString(ARG_TITLE)

        viewModel.loadShareObject(id).observe(viewLifecycleOwner) { shareableObject ->
            // The short URL is preferred; without any URL there is nothing to share.
            val url = shareableObject?.shortUrl ?: shareableObject?.url
            if (url != null) {
                startActivity(IntentFactory.createShareTextIntent(requireContext(), url, title))
            } else {
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_LONG).show()
            }
            dismissAllowingStateLoss()
        }
    }

    companion object {

        private const val ARG_ID = "ooi_id"
        private const val ARG_TITLE = "ooi_title"

        @JvmStatic
        fun newInstance(id: String, title: String?): ShareOptionsDialog {
            return ShareOptionsDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_ID, id)
                    putString(ARG_TITLE, title)
                }
            }
        }
    }
}
