package inappreview

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.BaseDialogFragment2

class ReviewDialogFragment : BaseDialogFragment2() {

    /**
     * Scoped to the activity, so a recreated fragment reuses the same in-progress state instead of
     * starting a second flow.
     */
    private val viewModel: InAppReviewViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
        // No dialog window is shown; the fragment only hosts the review flow.
        showsDialog = false

        viewModel.requestReview(requireActivity()).observe(delegate) {
            // "it" is if the review flow is still in progress or not
            if (!it) {
                // Dismiss the dialog if it is no longer in progress
                dismiss()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ReviewDialogFragment()
    }
}
