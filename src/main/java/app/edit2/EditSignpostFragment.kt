/*
 * Lets the user edit a signpost's pole type, mounting, footing, diameter and length, and reports
 * each choice to a Listener. create seeds the arguments from a Facility, and onCreateView shows
 * those starting values as button subtexts. The three type buttons load their options through the
 * view model behind a progress dialog, then open a single-choice dialog. The two size buttons open
 * a numeric text dialog. Every dialog reports back through onClick, which tries applySelection and
 * then applyLength using the dialog's tag, while selectionCache keeps chosen positions across
 * saved state.
 */
package app.edit2

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import units.UnitConverter
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.dialog.AlertDialogFragment
import app.extensions.observeOnce
import formatting.DistanceFormatter
import formatting.TextFormatter
import strings.StringTemplate as TextTemplate
import units.UnitSystem
import app.ui.binding.LayoutHolder
import app.viewmodel.PlatformDataViewModel
import kotlin.math.roundToInt

/**
 * Each dialog shown here carries a tag, either a SignpostDataKey or a SizeKey name, and its button
 * presses arrive in onClick, which uses that tag to decide how to apply the result.
 */
class EditSignpostFragment : ToolbarFragment(), AlertDialogFragment.ButtonClickListener {

    /**
     * A null value means "not specified" for a type, or an empty or non-numeric entry for a size.
     */
    interface Listener {
        fun onSignpostSelected(key: SignpostDataKey, value: PlatformDataObject?)
        fun onSizeSelected(key: SizeKey, value: Int?)
    }

    private lateinit var viewModel: PlatformDataViewModel

    /**
     * Receives each applied choice; when it is null, choices still update the button subtext and
     * the cache but are not reported.
     */
    @BaseFragment.Delegate
    var listener: Listener? = null

    /**
     * Chooses the keyboard flags for the size dialogs and whether entered sizes are converted to
     * metric before they are stored and reported.
     */
    private var imperial: Boolean = false
    private lateinit var poleUnit: String
    private lateinit var lengthFormatter: DistanceFormatter

    private var progressDialog: AlertDialogFragment? = null
    /**
     * Keyed by enum name, the same string used as the dialog tag, so onClick can find the button
     * to update from the dialog tag alone.
     */
    private var buttons = mutableMapOf<String, SelectionButton?>()
    /**
     * Maps a key name to the last chosen list position; it is saved under "local_selection_cache"
     * so a reopened list preselects the user's choice ahead of the argument value.
     */
    private var selectionCache = Bundle()

    companion object {
        @Keep
        fun create(facility: Facility) =
            EditSignpostFragment().apply {
                // Argument keys are the enum names that onCreateView and onSignpostDataLoaded read
                // back; a missing diameter or length is stored as 0, which counts as unset.
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.signpost)
                    BundleUtils.put(this, SignpostDataKey.POLE.name, facility.signpostInfo?.pole?.poleType)
                    BundleUtils.put(this, SignpostDataKey.FOOTING.name, facility.signpostInfo?.pole?.footingType)
                    BundleUtils.put(this, SignpostDataKey.MOUNTING.name, facility.signpostInfo?.pole?.mountingType)
                    putInt(SizeKey.DIAMETER.name, facility.signpostInfo?.pole?.diameter ?: 0)
                    putInt(SizeKey.LENGTH.name, facility.signpostInfo?.pole?.length ?: 0)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PlatformDataViewModel::class.java)

        val formatter = TextFormatter.create(requireContext())

        lengthFormatter = formatter.length()
        // Unit inserted into the diameter and length titles.
        poleUnit = formatter.length().shortUnit()

        imperial = formatter.unitSystem() == UnitSystem.IMPERIAL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutHolder.inflate(AppR.layout.fragment_edit_facility_signpost_module, inflater, container)

        setupToolbar(binding.findView(AppR.id.toolbar) as Toolbar?)

        // findView results may be null, and every later use goes through ?., so a missing view is
        // skipped rather than failing.
        buttons[SignpostDataKey.POLE.name] = binding.findView(AppR.id.btn_pole) as SelectionButton?
        buttons[SignpostDataKey.POLE.name]?.setOnClickListener(::onPoleClick)

        buttons[SignpostDataKey.MOUNTING.name] = binding.findView(AppR.id.btn_mounting) as SelectionButton?
        buttons[SignpostDataKey.MOUNTING.name]?.setOnClickListener(::onMountingClick)

        buttons[SignpostDataKey.FOOTING.name] = binding.findView(AppR.id.btn_footing) as SelectionButton?
        buttons[SignpostDataKey.FOOTING.name]?.setOnClickListener(::onFootingClick)

        val diameterTitle = TextTemplate
            .from(requireContext(), R.string.diameter_unit)
            .with(poleUnit)
            .build()
        buttons[SizeKey.DIAMETER.name] = binding.findView(AppR.id.btn_diameter) as SelectionButton?
        buttons[SizeKey.DIAMETER.name]?.setText(diameterTitle)
        // The title is captured so the input dialog shows the same text as its button.
        buttons[SizeKey.DIAMETER.name]?.setOnClickListener { onDiameterClick(diameterTitle, it) }

        val lengthTitle = TextTemplate
            .from(requireContext(), R.string.polelength_unit)
            .with(poleUnit)
            .build()
        buttons[SizeKey.LENGTH.name] = binding.findView(AppR.id.btn_length) as SelectionButton?
        buttons[SizeKey.LENGTH.name]?.setText(lengthTitle)
        buttons[SizeKey.LENGTH.name]?.setOnClickListener { onLengthClick(lengthTitle, it) }

        // These are only the initial values from create; a size of 0 or less leaves the subtext
        // empty, for example diameter 0.
        arguments?.let { args ->
            buttons[SignpostDataKey.POLE.name]?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostDataKey.POLE.name)?.getTitle())
            buttons[SignpostDataKey.MOUNTING.name]?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostDataKey.MOUNTING.name)?.getTitle())
            buttons[SignpostDataKey.FOOTING.name]?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostDataKey.FOOTING.name)?.getTitle())

            val diameter = arguments?.getInt(SizeKey.DIAMETER.name) ?: 0
            if (diameter > 0) {
                buttons[SizeKey.DIAMETER.name]?.setSubText(lengthFormatter.format(diameter))
            }
            val length = arguments?.getInt(SizeKey.LENGTH.name) ?: 0
            if (length > 0) {
                buttons[SizeKey.LENGTH.name]?.setSubText(lengthFormatter.format(length))
            }
        }

        // After recreation the saved cache replaces the empty one; otherwise the current bundle is
        // kept.
        selectionCache = savedInstanceState?.getBundle("local_selection_cache") ?: selectionCache

        return binding.view.apply {
            markInsetsHandled(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dismisses any open progress dialog so it does not remain after the view is gone.
        showProgress(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBundle("local_selection_cache", selectionCache)
    }

    private fun onPoleClick(v: View) {
        loadAndShowSelection(SignpostDataKey.POLE, viewModel.loadPoles())
    }

    private fun onMountingClick(v: View) {
        loadAndShowSelection(SignpostDataKey.MOUNTING, viewModel.loadMountings())
    }

    private fun onFootingClick(v: View) {
        loadAndShowSelection(SignpostDataKey.FOOTING, viewModel.loadFootings())
    }

    private fun onDiameterClick(title: String, v: View) {
        // Tagged with SizeKey.DIAMETER.name so applyLength recognises it; metric input uses the
        // signed flag and imperial input the decimal flag, each combined with the number class.
        showDialogIfAbsent(AlertDialogFragment.builder()
            .setTextInput(true)
            .setTitle(title)
            .setTextInputType((if (imperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED) or InputType.TYPE_CLASS_NUMBER)
            .setPositiveButton(getString(R.string.assume))
            .setNegativeButton(getString(R.string.cancel))
            .build(), SizeKey.DIAMETER.name)
    }

    private fun onLengthClick(title: String, v: View) {
        showDialogIfAbsent(AlertDialogFragment.builder()
            .setTextInput(true)
            .setTitle(title)
            .setTextInputType((if (imperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED) or InputType.TYPE_CLASS_NUMBER)
            .setPositiveButton(getString(R.string.assume))
            .setNegativeButton(getString(R.string.cancel))
            .build(), SizeKey.LENGTH.name)
    }

    /**
     * The current progress dialog is dismissed first, so at most one is held in progressDialog.
     * Its null tag matches neither enum, so it never reaches applySelection or applyLength.
     */
    private fun showProgress(show: Boolean) {
        progressDialog?.dismissAllowingStateLoss()

        if (show) {
            progressDialog = AlertDialogFragment.builder()
                .setProgress(true)
                .build()
            progressDialog?.let { showDialogIfAbsent(it, null) }
        }
    }

    /**
     * The progress dialog is shown before observing, and onSignpostDataLoaded hides it when data
     * arrives.
     */
    private fun loadAndShowSelection(key: SignpostDataKey, data: LiveData<List<PlatformDataObject>>) {
        showProgress(true)

        data.observeOnce(safeViewLifecycleOwner) {
            onSignpostDataLoaded(key, it)
        }
    }

    private fun onSignpostDataLoaded(key: SignpostDataKey, value: List<PlatformDataObject>?) {
        showProgress(false)

        // A null list is treated as a failed load: the view model cache is cleared, a toast is
        // shown and no list dialog opens.
        if (value == null) {
            viewModel.clearCache()

            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
        } else {
            // The first entry stands for "not specified" and has no id
            val titles = value.asSequence().map { it.title }.toMutableList().apply {
                add(0, getString(R.string.notSpecified))
            }
            // Tags run parallel to titles with null at index 0, so a list position indexes both
            // lists. For example, loaded ids [a, b] give tags [null, a, b].
            val tags = value.asSequence().map<PlatformDataObject, String?> { it.id }.toMutableList().apply {
                add(0, null)
            }

            val selection = arguments?.let { BundleUtils.getPlatformDataObject(it, key.name) }
            // Priority order: the cached position, then the index of the argument's id, then 0.
            // For example, argument id b with tags [null, a, b] gives position 2; an id not in the
            // list gives -1, which is reset to 0.
            var position = if (selectionCache.containsKey(key.name)) {
                selectionCache.getInt(key.name)
            } else if (selection != null) {
                tags.indexOf(selection.getId())
            } else {
                0
            }
            if (position == -1) {
                position = 0
            }

            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setSingleChoiceItems(titles, position)
                    .setPositiveButton(getString(R.string.ok))
                    .setCancelable(true)
                    .setTags(tags.map { it.orEmpty() })
                    .build(), key.name)
        }
    }

    override fun onClick(alertDialogFragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed before its result is applied. The two enums have no names in
        // common, so at most one of the two apply methods acts on a given dialog.
        hideKeyboard()

        alertDialogFragment.dismiss()

        if (applySelection(alertDialogFragment, which)) {
            return
        }
        if (applyLength(alertDialogFragment, which)) {
            return
        }
    }

    private fun applySelection(alertDialogFragment: AlertDialogFragment, which: Int): Boolean {
        val selectionKey = SignpostDataKey.find(alertDialogFragment.tag) ?: return false
        val ids = alertDialogFragment.getTags() ?: return false
        val titles = alertDialogFragment.getItems() ?: return false

        // Rejects mismatched id and title lists and any position outside them, leaving the button
        // and cache unchanged.
        if (ids.size != titles.size || which < 0 || which >= titles.size) {
            return false
        }

        var selection: PlatformDataObject? = PlatformDataObject.builder()
            .id(ids[which])
            .title(alertDialogFragment.getItems()?.get(which))
            .build()
        // Position 0, the "not specified" entry, or an invalid object becomes null, which clears
        // the subtext and reports null.
        if (!selection!!.isValid || which <= 0) {
            selection = null
        }

        buttons[alertDialogFragment.tag]?.setSubText(selection?.getTitle())

        listener?.onSignpostSelected(key = selectionKey, value = selection)
        alertDialogFragment.tag?.let {
            // Caching the position makes the next opening of this list preselect it.
            selectionCache.putInt(it, which)
        }

        return true
    }

    private fun applyLength(alertDialogFragment: AlertDialogFragment, which: Int): Boolean {
        val sizeKey = SizeKey.find(alertDialogFragment.tag) ?: return false

        // Any button other than positive counts as handled with no change, so cancel leaves the
        // current value in place.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return true
        }
        val text: String? = alertDialogFragment.getTextInputValue()

        // Imperial input is converted before it is stored
        val value = text?.toDoubleOrNull()
        // A metric entry of "12.6" becomes 13. An imperial entry is converted with toMetric and
        // then rounded. Non-numeric or missing text gives null, which clears the subtext and
        // reports null.
        var length = text?.let {
            if (value != null && imperial) {
                value?.let {
                    val converter = UnitConverter.getInstance()
                    converter.toMetric(it).roundToInt()
                }
            } else {
                value?.let { it.roundToInt() }
            }
        }

        buttons[alertDialogFragment.tag]?.setSubText(length?.let { lengthFormatter.format(it) })

        listener?.onSizeSelected(key = sizeKey, value = length)
        alertDialogFragment.tag?.let {
            selectionCache.putInt(it, which)
        }

        return true
    }

    /**
     * Names double as bundle keys and dialog tags; find maps a tag back to its key and returns
     * null for a null or unknown tag.
     */
    enum class SignpostDataKey {
        POLE, MOUNTING, FOOTING;

        companion object {
            fun find(value: String?): SignpostDataKey? {
                return values().find {
                    it.name == value
                }
            }
        }
    }

    /**
     * Same lookup as SignpostDataKey, so a tag resolves to at most one of the two enums.
     */
    enum class SizeKey {
        DIAMETER, LENGTH;

        companion object {
            fun find(value: String?): SizeKey? {
                return values().find {
                    it.name == value
                }
            }
        }
    }
}
