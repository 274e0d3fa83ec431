/*
 * Asks the user two consent questions, an "oa" one and a partner one, and saves the answers
 * through ConsentViewModel. Each question is answered with yes/no buttons that come in pairs: an
 * "on" button shown while that answer is selected and an "off" button shown otherwise. The
 * fragment arguments choose either the combined or the separate format. In combined format the
 * partner question is hidden and the partner answer copies the oa answer. Each click updates the
 * choice fields, swaps the visible buttons and then tries to submit. The save callback either
 * records analytics or shows an error toast.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.LayoutHolder
import app.viewmodel.ConsentViewModel
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.TrackingSettings.ConsentMode
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ConsentFragment : ToolbarFragment(), View.OnClickListener {

    /**
     * Set in onCreate; it is true only when the argument equals COMBINED's rawValue. With no
     * arguments the comparison is null against rawValue, so the format stays separate.
     */
    private var combinedFormat: Boolean = false

    /**
     * Only the "off" buttons change a choice in onClick; all eight buttons share this fragment as
     * their listener.
     */
    private var oaYesOnButton: Button? = null
    private var oaNoOnButton: Button? = null
    private var oaYesOffButton: Button? = null
    private var oaNoOffButton: Button? = null

    private var partnerYesOnButton: Button? = null
    private var partnerNoOnButton: Button? = null
    private var partnerYesOffButton: Button? = null
    private var partnerNoOffButton: Button? = null

    /**
     * 0 means unanswered, 1 means yes and 2 means no.
     */
    private var oaChoice = 0
    private var partnerChoice = 0

    lateinit var viewModel: ConsentViewModel

    /**
     * Tapping an "on" button changes no choice, but it still refreshes visibility and resubmits.
     * For example, tapping oaNoOffButton sets oaChoice to 2, which shows oaNoOnButton, hides
     * oaNoOffButton and shows oaYesOffButton again.
     */
    override fun onClick(v: View?) {
        if (v === oaYesOffButton) {
            oaChoice = 1
        }
        if (v === oaNoOffButton) {
            oaChoice = 2
        }
        if (v === partnerYesOffButton) {
            partnerChoice = 1
        }
        if (v === partnerNoOffButton) {
            partnerChoice = 2
        }

        // Visibility is updated first, so the UI reflects the tap even when submission still waits
        // for the other answer.
        updateButtonVisibility()
        submitAnswers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read here, before onCreateView, because view setup depends on it.
        combinedFormat = arguments?.getString(ARG_AB_TESTING_QUESTION_FORMAT) == ConsentMode.COMBINED.rawValue

        viewModel = ViewModelProvider(this).get(ConsentViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_gdpr_module, inflater, container)

        oaYesOnButton = holder.view.findViewById(R.id.button_oa_yes_on)
        oaNoOnButton = holder.view.findViewById(R.id.button_oa_no_on)
        oaYesOffButton = holder.view.findViewById(R.id.button_oa_yes_off)
        oaNoOffButton = holder.view.findViewById(R.id.button_oa_no_off)

        oaYesOnButton?.setOnClickListener(this)
        oaYesOffButton?.setOnClickListener(this)
        oaNoOnButton?.setOnClickListener(this)
        oaNoOffButton?.setOnClickListener(this)

        partnerYesOnButton = holder.view.findViewById(R.id.button_partner_yes_on)
        partnerYesOffButton = holder.view.findViewById(R.id.button_partner_yes_off)
        partnerNoOnButton = holder.view.findViewById(R.id.button_partner_no_on)
        partnerNoOffButton = holder.view.findViewById(R.id.button_partner_no_off)

        partnerYesOnButton?.setOnClickListener(this)
        partnerYesOffButton?.setOnClickListener(this)
        partnerNoOnButton?.setOnClickListener(this)
        partnerNoOffButton?.setOnClickListener(this)

        // The partner views are hidden once here. updateButtonVisibility skips them in this mode,
        // so they stay hidden.
        if (combinedFormat) {
            // remove partner question
            partnerYesOnButton?.isVisible = false
            partnerYesOffButton?.isVisible = false
            partnerNoOnButton?.isVisible = false
            partnerNoOffButton?.isVisible = false

            holder.view.findViewById<TextView>(R.id.partner_question).isVisible = false

            holder.view.findViewById<TextView>(R.id.oa_question).text =
                getString(com.zendelix.navigation.R.string.gdpr_request_question_combined)
        }

        // The dialog is marked as shown every time the view is created, before any answer is
        // given.
        markInsetsHandled(holder.view)
        ConsentViewModel.markDialogShown(holder.view.context)

        return holder.view
    }

    /**
     * Returns true for every back press, reporting it as handled.
     */
    override fun onBackPressed(): Boolean = true

    override fun onResume() {
        super.onResume()

        // Reapplies the button states from the choice fields, because freshly inflated buttons
        // start with the layout's defaults.
        updateButtonVisibility()
    }

    private fun submitAnswers() {
        // Copying the oa answer lets the both-answered check pass after a single tap. For example,
        // oa yes gives partnerChoice 1, so the call becomes saveConsent(true, true).
        if (combinedFormat) {
            // set partner choice to the same choice as oa
            partnerChoice = oaChoice
        }

        // Nothing is saved until both answers are nonzero.
        if (oaChoice != 0 && partnerChoice != 0) {

            // A null result means success; any other value is shown as the toast text.
            viewModel.saveConsent(oaChoice == 1, partnerChoice == 1) {
                if (it === null) {
                    val mode = if (combinedFormat) ConsentMode.COMBINED else ConsentMode.SEPARATE
                    // The question type is tracked on every successful save, but the answered
                    // event only when the oa answer is yes.
                    Analytics.trackQuestionType(mode)

                    if (oaChoice == 1) {
                        Analytics.trackQuestionAnswered(mode)
                    }

                    onToolbarUpdate()

                    Analytics.setPartnerTracking(oaChoice == 1, partnerChoice == 1)

                } else {
                    // show error
                    Toast.makeText(
                        requireContext(),
                        it,
                        Toast.LENGTH_SHORT
                    ).show()

                    onToolbarUpdate()
                }
            }
        }
    }

    /**
     * Each "on"/"off" pair is made mutually exclusive. With choice 0, both "off" buttons show and
     * neither "on" button does.
     */
    private fun updateButtonVisibility() {
        oaYesOnButton?.isVisible = oaChoice == 1
        oaYesOffButton?.isVisible = oaChoice != 1

        oaNoOnButton?.isVisible = oaChoice == 2
        oaNoOffButton?.isVisible = oaChoice != 2

        if (!combinedFormat) {

            partnerYesOnButton?.isVisible = partnerChoice == 1
            partnerYesOffButton?.isVisible = partnerChoice != 1

            partnerNoOnButton?.isVisible = partnerChoice == 2
            partnerNoOffButton?.isVisible = partnerChoice != 2
        }
    }

    public companion object {

        /**
         * Arguments key under which the factories store the question format.
         */
        private const val ARG_AB_TESTING_QUESTION_FORMAT = "ab_testing_question_format"

        @JvmStatic
        public fun newInstance(): ConsentFragment {
            // Defaults to the separate format.
            return newInstanceWithType(ConsentMode.SEPARATE.rawValue)
        }

        @JvmStatic
        public fun newInstanceWithType(abTestingQuestionType: String): ConsentFragment {
            return ConsentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_AB_TESTING_QUESTION_FORMAT, abTestingQuestionType)
                }
            }
        }
    }
}
