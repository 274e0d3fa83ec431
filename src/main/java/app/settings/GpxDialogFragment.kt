package app.settings

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import app.dialog.BaseDialogFragment
import app.dialog.BaseDialogFragment2
import app.menu.MainMenuType
import app.menu.OoiNavigator
import app.ui.binding.LayoutHolder
import app.viewmodel.GpxViewModel
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.ToursRepository.GPXExport.Error
import com.zendelix.sdk.api.sync.ToursRepository.GPXImport
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.EditTourFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.io.File

/**
 * This dialog is used for importing and exporting GPX files
 */
class GpxDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: GpxViewModel

    private var messageView: TextView? = null

    // Used to communicate the export result with the new created file
    @BaseFragment.Delegate
    private var listener: ExportCallback? = null

    /**
     * Initiates the import or the export
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Work starts here rather than in onCreate so that onCreateView has already set
        // messageView. The type only exists when the fragment was built by createImport or
        // createExportWithId, so a bare constructor call fails fast.
        when (arguments?.getSerializable(ARGUMENT_TYPE) as? DialogType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")) {
            DialogType.EXPORT -> startExport()
            DialogType.IMPORT -> startImport()
        }
    }

    /**
     * Initialize the viewmodel
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so a running import or export is kept across
        // configuration changes instead of being started twice.
        viewModel = ViewModelProvider(this).get(GpxViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Back cancels the dialog, but a touch outside does not, so a stray tap cannot drop
            // the result.
            setCancelable(true)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container).apply {
            // messageView stays nullable and is only set through safe calls, so a layout without
            // the message view just shows no text.
            messageView = findView(R.id.message) as TextView?
        }.view
    }

    /** The activity that hosts the app's screens; only valid while attached to it. */
    private fun fragmentHost(): BaseFragment.BaseFragmentHost = requireActivity() as BaseFragment.BaseFragmentHost

    /**
     * Starts the exports and informs when it finished
     */
    private fun startExport() {
        val ooiId = arguments?.getString(ARGUMENT_OOI_ID) ?: throw IllegalArgumentException("missing id: GPXDialogFragment should be created via one of the newInstance() methods")
        messageView?.setText(R.string.alert_gpx_is_being_exported)
        OA.sharedConfiguration?.logger?.i(javaClass.simpleName, "Try to export: " + ooiId, false)
        val ooiType = arguments?.getSerializable(ARGUMENT_OOI_TYPE) as? OoiType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")
        val ooiTitle = arguments?.getString(ARGUMENT_OOI_TITLE)
        viewModel.exportGpx(ooiId, ooiType, ooiTitle).observe(delegate)
        { gpxExport ->
            when {
                // A result counts as a success only when it carries a file; every other result,
                // including a null result, goes to the error branch.
                null != gpxExport?.file -> {
                    // Without a registered listener the file cannot be handed on, so an error
                    // toast is shown and the callback below is skipped.
                    if (null == listener)
                        Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_LONG).show()
                    listener?.onExportReady(this, gpxExport.file!!)
                }
                else -> {
                    OA.sharedConfiguration?.logger?.i(javaClass.simpleName, "File in result is null with error: " + gpxExport?.error?.name, false)
                    // NOT_LOGGED_IN opens the login screen instead of a toast; every other error,
                    // and a missing one, shows a message.
                    when (gpxExport?.error) {
                        Error.NOT_LOGGED_IN -> OoiNavigator.showLogin(this)
                        Error.INVALID_FILE -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                        Error.NETWORK_ERROR -> Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_LONG).show()
                        Error.UNSYNCED_CONTENT -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                        Error.UNKNOWN -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                        null -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
            // The dialog closes after any result, success or failure.
            dismiss()
        }
    }

    /**
     * Starts the import and shows the import result
     */
    private fun startImport() {
        val selectedFileUri = arguments?.getParcelable<Uri>(ARGUMENT_URI) ?: throw IllegalArgumentException("missing uri: GPXDialogFragment should be created via one of the newInstance() methods")
        messageView?.setText(R.string.alert_gpx_is_being_imported)
        viewModel.importGpx(selectedFileUri).observe(delegate) { gpxImport -> handleImportResult(gpxImport) }
    }

    /**
     * Depending on the import result, the tour is opened in the editor or an error is displayed
     *
     * @param gpxImport The result as ooistub (for opening the new tour)
     */
    private fun handleImportResult(gpxImport: GPXImport?) {
        // If we have a data snippet in the result, use it and open the tour in the editor
        val tour = gpxImport?.data
        if (null != tour) {
            Analytics.clearTracking()
            fragmentHost().showFragment(EditTourFragment.newInstance(tour.id, EditTourFragment.Origin.IMPORT), null)
        } else {
            val error = gpxImport?.error
            // A null string id means no toast is shown.
            @StringRes val errorStringId: Int? = when {
                null == error -> R.string.alert_gpx_import_failed
                GPXImport.Error.NOT_LOGGED_IN == error -> {
                    // Not being logged in also switches the main menu to the community section
                    // before the message is shown.
                    fragmentHost().selectMainMenu(MainMenuType.COMMUNITY)
                    R.string.community_not_logged_in
                }
                GPXImport.Error.INVALID_FILE == error -> R.string.error_file_not_loaded
                GPXImport.Error.NETWORK_ERROR == error -> R.string.no_internet_connect
                GPXImport.Error.UNKNOWN == error -> R.string.alert_gpx_import_failed
                // Any other error shows no message
                else -> null
            }
            errorStringId?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
        }
        // The dialog closes on every outcome, including after the editor has been opened.
        dismiss()
    }

    companion object {
        /**
         * These keys are shared by the factories and the readers; renaming one on only one side
         * makes the readers throw.
         */
        private const val ARGUMENT_URI = "argument_uri"
        private const val ARGUMENT_OOI_ID = "ooi_id"
        private const val ARGUMENT_OOI_TYPE = "ooi_type"
        private const val ARGUMENT_OOI_TITLE = "ooi_title"
        private const val ARGUMENT_TYPE = "argument_type"

        /**
         * Creates and returns a dialog fragment for importing GPX onto the device.
         *
         * @param uri The local URI to the GPX file
         * @return Fragment, not attached to the UI and not connected to any listeners
         */
        @JvmStatic
        fun createImport(uri: Uri): GpxDialogFragment {
            // An import bundle carries only the URI and the type, so startExport must never run on
            // it.
            return GpxDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGUMENT_URI, uri)
                    putSerializable(ARGUMENT_TYPE, DialogType.IMPORT)
                }
            }
        }

        /**
         * Creates and returns a dialog fragment for exporting GPX for a specific OOI
         *
         * @param ooiDetailed OoiDetailed for exporting tour
         * @return Fragment, not attached to the UI and not connected to any listeners
         */
        @JvmStatic
        fun createExport(ooiDetailed: OoiDetailed): GpxDialogFragment =
            createExportWithId(ooiDetailed.id, ooiDetailed.type, ooiDetailed.title)

        @JvmStatic
        fun createExportWithId(id: String, type: OoiType, title: String?): GpxDialogFragment {
            return GpxDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENT_OOI_ID, id)
                    putSerializable(ARGUMENT_OOI_TYPE, type)
                    // The title is optional; when it is absent, startExport reads it back as null.
                    title?.let { putString(ARGUMENT_OOI_TITLE, title) }
                    putSerializable(ARGUMENT_TYPE, DialogType.EXPORT)
                }
            }
        }
    }

    /**
     * Used to send the export result with the new created file to another fragment
     */
    interface ExportCallback {
        fun onExportReady(dialogFragment: GpxDialogFragment, file: File)
    }

    /**
     * Stored as a Serializable in the arguments, so the value survives fragment recreation.
     */
    private enum class DialogType {
        EXPORT,
        IMPORT;
    }

}
