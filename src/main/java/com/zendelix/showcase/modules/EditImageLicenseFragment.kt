/*
 * Lets the user pick a license for one image and set or clear its author and source, reporting
 * each change to a LicenseListener along with the image's id. newInstance packs the image id and
 * its current license id, author name and source name into arguments. onCreate prefers saved-state
 * values over those arguments. onCreateView wires the author and source radio pairs.
 * onActivityCreated fills hints from the observed user and builds the license rows from the view
 * model. The noAuthor/noSource flags and currentLicenseId are the shared state that
 * applyAuthorState, applySourceState and refreshLicenseRadios render onto the views.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import app.extensions.ViewGroupUtils
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import app.viewmodel.ImageLicensesViewModel
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import ui.license.LicenseItemView
import app.snippet.SimpleTextWatcher
import strings.StringUtils

/**
 * These keys name both the arguments written by newInstance and the saved-state entries read back
 * in onCreate.
 */
private const val KEY_CURRENT_LICENSE_ID = "current_license_id"

private const val KEY_CURRENT_AUTHOR_TEXT = "current_author_text"

private const val KEY_CURRENT_SOURCE_TEXT = "current_source_text"

class EditImageLicenseFragment : ToolbarFragment() {
    /**
     * Every callback carries the image id. A null license means the terms row was picked, and a
     * null author or source means the matching "no" option was chosen.
     */
    interface LicenseListener {
        fun onLicenseChanged(imageId: String, license: License?)
        fun onAuthorChanged(imageId: String, author: String?)
        fun onSourceChanged(imageId: String, source: String?)
    }

    private lateinit var viewModel: ImageLicensesViewModel

    private lateinit var imageId: String

    private var loadingState: LoadingStateView? = null
    private var licenseLayout: LinearLayout? = null
    private var authorFreeTextButton: RadioButton? = null
    private var authorInput: EditText? = null
    private var noAuthorButton: RadioButton? = null
    private var sourceFreeTextButton: RadioButton? = null
    private var sourceInput: EditText? = null
    private var noSourceButton: RadioButton? = null

    /**
     * True selects the "no" radio for that field. Each flag starts true exactly when the matching
     * current text is null.
     */
    private var noAuthor: Boolean = false
    private var noSource: Boolean = false

    /**
     * Null selects the terms row, whose tag is also null; any other value selects the row tagged
     * with that id.
     */
    private var currentLicenseId: String? = null
    private var currentAuthorText: String? = null
    private var currentSourceText: String? = null

    @BaseFragment.Delegate
    var listener: LicenseListener? = null

    companion object Factory {
        @JvmStatic
        fun newInstance(image: Image): EditImageLicenseFragment {
            val args = Bundle().apply {
                putInt("module_title_id", com.zendelix.navigation.R.string.license_information)
                putString("ooi_id", image.id)
                // Each meta chain is null-safe, so a missing license, author or source stores
                // null, which later selects the terms row or the "no" option.
                putString(KEY_CURRENT_LICENSE_ID, image.meta?.license?.id)
                putString(KEY_CURRENT_AUTHOR_TEXT, image.meta?.author?.name)
                putString(KEY_CURRENT_SOURCE_TEXT, image.meta?.source?.name)
            }
            val result = EditImageLicenseFragment()
            result.arguments = args
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ImageLicensesViewModel::class.java)

        // Falls back to an empty string when the argument is absent, so the lateinit field is
        // always set before any callback uses it.
        imageId = arguments?.getString("ooi_id", "") ?: ""
        // getString returns null both for a missing key and for a stored null, so a saved null
        // also falls back to the argument value.
        currentLicenseId =
            savedInstanceState?.getString(KEY_CURRENT_LICENSE_ID) ?: arguments?.getString(KEY_CURRENT_LICENSE_ID)
        currentAuthorText =
            savedInstanceState?.getString(KEY_CURRENT_AUTHOR_TEXT) ?: arguments?.getString(KEY_CURRENT_AUTHOR_TEXT)
        currentSourceText =
            savedInstanceState?.getString(KEY_CURRENT_SOURCE_TEXT) ?: arguments?.getString(KEY_CURRENT_SOURCE_TEXT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutHolder.inflate(R.layout.fragment_edit_image_license_module, inflater, container).apply {
            setupToolbar(findView(R.id.toolbar))

            loadingState = findView(R.id.loading_state)

            licenseLayout = findView(R.id.license_layout)

            // For example, an image without an author name starts with "no author" checked.
            noAuthor = currentAuthorText == null
            authorInput = findView(R.id.author)
            authorFreeTextButton = findView(R.id.checkbox_author_free_text)
            noAuthorButton = findView(R.id.checkbox_no_author)
            // Each radio click updates the flag, re-renders the pair and notifies the listener.
            authorFreeTextButton?.setOnClickListener {
                noAuthor = false
                applyAuthorState()
            }
            noAuthorButton?.setOnClickListener {
                noAuthor = true
                applyAuthorState()
            }

            // Apply the initial state without notifying the listener
            applyAuthorState(notifyListener = false)

            noSource = currentSourceText == null
            sourceInput = findView(R.id.source)
            sourceFreeTextButton = findView(R.id.checkbox_source_free_text)
            noSourceButton = findView(R.id.checkbox_no_source)
            sourceFreeTextButton?.setOnClickListener {
                noSource = false
                applySourceState()
            }
            noSourceButton?.setOnClickListener {
                noSource = true
                applySourceState()
            }

            // Apply the initial state without notifying the listener
            applySourceState(notifyListener = false)
        }.view.also {
            markInsetsHandled(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The hint is the user's own author or source name, or an empty string when the user or
        // that name is absent.
        MembershipGates.observeUser(this) {
            val authorHintText = it?.meta?.author?.name ?: ""
            authorInput?.hint = authorHintText
            // When the current text equals the hint, the field stays empty so the hint shows. For
            // example, a current "X" with hint "X" leaves the field blank, and applyAuthorState
            // later reports the hint "X".
            if (currentAuthorText != authorHintText) {
                // Only show the current text when it differs from the hint
                authorInput?.setText(currentAuthorText)
            }
            // Typing stores the text and forces the free-text option, so editing always switches
            // away from "no author" and notifies the listener.
            authorInput?.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextEdited(editable: Editable) {
                    currentAuthorText = editable.toString()
                    noAuthor = false
                    applyAuthorState()
                }
            })

            val sourceHintText = it?.meta?.source?.name ?: ""
            sourceInput?.hint = sourceHintText
            if (currentSourceText != sourceHintText) {
                // Only show the current text when it differs from the hint
                sourceInput?.setText(currentSourceText)
            }
            sourceInput?.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextEdited(editable: Editable) {
                    currentSourceText = editable.toString()
                    noSource = false
                    applySourceState()
                }
            })
        }

        // Stays BUSY until the view model delivers its first license list.
        loadingState?.setState(LoadingStateView.LoadingState.BUSY)
        viewModel.imageLicenses.observe(lifecycleOwner) {
            // A null list is treated as a failed load, showing the error state with a reload
            // action.
            if (it != null) {
                loadingState?.setState(LoadingStateView.LoadingState.IDLE)

                licenseLayout?.let { layout ->
                    val licenseItemOA: LicenseItemView = LicenseItemView(requireContext()).apply {
                        setText(getString(com.zendelix.navigation.R.string.license_licenseType_oaTerms))
                        setRadioButton(currentLicenseId == null)
                        tag = null
                        setOnClickListener {
                            currentLicenseId = null
                            refreshLicenseRadios()
                            listener?.onLicenseChanged(imageId, null)
                        }
                    }
                    layout.addView(licenseItemOA)
                }

                // Each row is tagged with its license id. Clicking a row reports a License built
                // from only that id and title.
                for (pdo in it) {
                    licenseLayout?.let { layout ->
                        val item = LicenseItemView(requireContext()).apply {
                            setText(pdo.title)
                            tag = pdo.id
                            val licenseId = pdo.id
                            setRadioButton(licenseId == currentLicenseId)
                            setOnClickListener {
                                currentLicenseId = licenseId
                                refreshLicenseRadios()
                                listener?.onLicenseChanged(imageId, License.builder().id(pdo.id).shortTitle(pdo.title)
                                    .build()
                                )
                            }
                        }
                        layout.addView(item)
                    }
                }

                // Re-syncs every row after all rows are added, so exactly the rows whose tag
                // equals currentLicenseId are checked.
                refreshLicenseRadios()
            } else {
                loadingState?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                loadingState?.setOnReloadClickListener {
                    viewModel.refresh()
                }
            }
        }
    }

    /**
     * Syncs the author radio pair to noAuthor. When asked to notify, it reports null for "no
     * author". Otherwise it reports the typed text if not blank, else the hint. For example, text
     * "  " with hint "H" reports "H", and null text with an empty hint reports "".
     */
    private fun applyAuthorState(notifyListener: Boolean = true) {
        if (noAuthor) {
            authorInput?.clearFocus()
            authorFreeTextButton?.isChecked = false
            noAuthorButton?.isChecked = true
            if (notifyListener) {
                listener?.onAuthorChanged(imageId, null)
            }
        } else {
            authorFreeTextButton?.isChecked = true
            noAuthorButton?.isChecked = false
            if (notifyListener) {
                listener?.onAuthorChanged(imageId, currentAuthorText?.takeIf(StringUtils::isNotBlank)
                    ?: authorInput?.hint?.toString())
            }
        }
    }

    /**
     * Mirrors applyAuthorState for the source field: null for "no source", otherwise non-blank
     * typed text or else the hint.
     */
    private fun applySourceState(notifyListener: Boolean = true) {
        if (noSource) {
            sourceInput?.clearFocus()
            sourceFreeTextButton?.isChecked = false
            noSourceButton?.isChecked = true
            if (notifyListener) {
                listener?.onSourceChanged(imageId, null)
            }
        } else {
            sourceFreeTextButton?.isChecked = true
            noSourceButton?.isChecked = false
            if (notifyListener) {
                listener?.onSourceChanged(imageId, currentSourceText?.takeIf(StringUtils::isNotBlank)
                    ?: sourceInput?.hint?.toString())
            }
        }
    }

    /**
     * Only LicenseItemView children are touched. The `as? String` cast turns the terms row's null
     * tag into null, which matches a null currentLicenseId.
     */
    private fun refreshLicenseRadios() {
        licenseLayout?.let { layout ->
            for (child in ViewGroupUtils.getChildren(layout)) {
                if (child is LicenseItemView) {
                    child.setRadioButton(child.tag as? String == currentLicenseId)
                }
            }
        }
    }
}
