/*
 * Shows a fragment's list of challenge participants and, when the "show_preview" argument is true,
 * adds a leaderboard header with a "show all" link and a divider above it. The base list class
 * drives loading and binding through the view model and adapter built here. Taps on an author in a
 * row go to callbacks, and taps on the header link go to leaderboardListener. getSharedElements
 * returns the views of one visible row for a shared-element transition. The nested builder writes
 * the arguments bundle that onCreateView reads.
 */
package challenges

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DisplayOptions
import comments.SharedElementTransitions
import app.paging.TreeItemAdapter
import formatting.TextFormatter
import views.ChallengeParticipantView
import app.quadelia.ListFragmentBase
import app.extensions.applyTextStyle
import display.DensityUtils
import app.viewmodel.ChallengeParticipantViewModel
import app.viewmodel.OoiActionViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

/**
 * The list of challenge participants.
 *
 *
 * The configuration object can set whether this is on a preview page or on the listing page.
 *
 * @see ChallengeParticipantsFragmentBuilder
 */
class ChallengeParticipantsFragment : ListFragmentBase<ChallengeParticipant, ChallengeParticipantAdapter>(),
    SharedElementTransitions.SharedElementProvider {
    /**
     * Receives author taps forwarded by the adapter; while it is null those taps are dropped.
     */
    @BaseFragment.Delegate
    private var callbacks: ParticipantActionListener? = null
    /**
     * The adapter gets the value this field holds when createAdapter runs, so a later assignment
     * reaches only the header link. The header link reads the field at the moment of the click.
     */
    var leaderboardListener: ResultCallback? = null
    /**
     * Kept only so that onDestroyView can detach the header and divider from the container they
     * were added to.
     */
    private var previewHeader: View? = null
    private var previewDivider: View? = null

    /**
     * Returns an empty list unless there is a list view, exactly one extra is passed, that extra
     * is a ChallengeParticipant, and its row is both in the adapter and currently laid out.
     */
    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()
        if (recyclerView != null && extras.size == 1) {
            val extra = extras[0]
            if (extra is ChallengeParticipant) {
                val id = extra.id
                // A result of -1 means the id is not in the adapter's data.
                val position = listAdapter.positionOfId(id)
                if (position != -1) {
                    val layoutManager = recyclerView.layoutManager
                    // Rows scrolled off screen have no view here, so they add no shared elements.
                    val view = layoutManager?.findViewByPosition(position)
                    if (view is ChallengeParticipantView) {
                        val sharedElementsForItem = view.getSharedElements(extra)
                        sharedElements.addAll(sharedElementsForItem)
                    }
                }
            }
        }
        return sharedElements
    }

    /**
     * The provider is scoped to this fragment, so the view model lives as long as the fragment and
     * not just its view.
     */
    override fun createViewModel(): OoiActionViewModel<ChallengeParticipant> {
        return ViewModelProvider(this).get(ChallengeParticipantViewModel::class.java)
    }

    override fun createAdapter(): ChallengeParticipantAdapter {

        return ChallengeParticipantAdapter(this).apply {
            setItemClickListener(object : ChallengeParticipantAdapter.ItemClickListener {
                override fun onAuthorClick(item: ChallengeParticipant, author: Author) {
                    callbacks?.onParticipantAction(
                        this@ChallengeParticipantsFragment,
                        item,
                        author
                    )
                }
            })
            // This passes the listener value current at adapter creation, which may still be null.
            setItemListener(leaderboardListener)
        }
    }

    /**
     * This disables the base class's pull-to-refresh for this list.
     */
    override fun isPullToRefreshEnabled(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        // Missing arguments or a missing key both count as false.
        val showPreview = arguments?.getBoolean("show_preview", false) ?: false
        if (showPreview) {
            val header = createLeaderboardHeader()
            previewHeader = header
            // The header goes into the parent container, not into the fragment's own view, so it
            // sits beside the list in that parent. If container is null, nothing is added, but the
            // field still holds the header.
            container?.addView(
                header, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The header gets 16 dp margins on the left and right and 10 dp below.
                    leftMargin = DensityUtils.dpToPx(requireContext(), 16f)
                    rightMargin = DensityUtils.dpToPx(requireContext(), 16f)
                    bottomMargin = DensityUtils.dpToPx(requireContext(), 10f)
                }
            )
            val divider = DividerView(requireContext(), false, false)
            previewDivider = divider
            container?.addView(
                divider,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The same decoration setup, with text size 32 and verified set, is used by the
        // completed-challenges list.
        recyclerView.addItemDecoration(
            TreeItemAdapter(
                requireContext(),
                DisplayOptions.newBuilder()
                    .setTextSize(32)
                    .setVerified(true)
                    .build()
            )
        )

        // The list gets 16 dp of padding above and below and none at the sides.
        val padding = DensityUtils.dpToPx(requireContext(), 16f)
        recyclerView.setPadding(0, padding, 0, padding)

        return v
    }

    /**
     * The header and divider live in a parent outside this fragment's view, so they must be
     * detached here. Without this, each view recreation would stack another header and divider
     * into the container.
     */
    override fun onDestroyView() {
        (previewHeader?.parent as? ViewGroup)?.removeView(previewHeader)
        (previewDivider?.parent as? ViewGroup)?.removeView(previewDivider)
        previewHeader = null
        previewDivider = null
        super.onDestroyView()
    }

    /**
     * Both text views have weight 1, so leftover width is shared between the title and the
     * end-aligned "show all" link.
     */
    private fun createLeaderboardHeader(): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setVerticalGravity(Gravity.CENTER_VERTICAL)
        }

        val participantsView = TextView(context).apply {
            text = resources.getString(R.string.challenge_leaderboard)
            textSize = 16f
            applyTextStyle()
        }

        layout.addView(participantsView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        )

        val showAllView = TextView(context).apply {
            text = TextFormatter.of(context, R.string.showAll).build()
            gravity = Gravity.END
            textSize = 16f
            setTextColor(
                ContextCompat.getColor(context, AppR.color.progress_button_color_one)
            )
            isClickable = true
            setOnClickListener {
                // This sends OPEN_CHALLENGES_LEADERBOARD to whichever listener is set when the
                // link is tapped, or does nothing if none is set.
                leaderboardListener?.onResult(OoiAction.OPEN_CHALLENGES_LEADERBOARD)

            }
        }

        layout.addView(showAllView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        )

        return layout
    }

    /**
     * This returns a fresh, empty builder and does not read any state of this fragment.
     */
    fun newBuilder(): ChallengeParticipantsFragmentBuilder {
        return ChallengeParticipantsFragmentBuilder()
    }

    /**
     * A builder for ChallengeParticipantsFragment. This is really just a convenient wrapper around the fragment arguments,
     * use [buildArguments] if you want to directly set the fragment arguments.
     */
    class ChallengeParticipantsFragmentBuilder {
        var id: String? = null
        var showPreview = false
        private var participantCount = 0

        /**
         * Returns the populated [ChallengeParticipantsFragment] arguments.
         */
        fun buildArguments(): Bundle = Bundle().apply {
            // These keys must match the ones the fragment reads; for example, "show_preview" is
            // read in onCreateView.
            putString("ooi_id", id)
            putBoolean("show_preview", showPreview)
            putInt("participant_count", participantCount)
        }

        /**
         * Builds a ChallengeParticipantsFragment with the arguments set from this builder.
         */
        fun build(): ChallengeParticipantsFragment = ChallengeParticipantsFragment().apply {
            // Each call creates a new fragment with a new bundle, so one builder can produce
            // several independent fragments.
            arguments = buildArguments()
        }

        /**
         * Sets the OOI ID passed to the fragment.
         */
        fun withOoiId(id: String): ChallengeParticipantsFragmentBuilder = apply {
            this.id = id
        }

        /**
         * If you want this on a preview page, use true. Defaults to false.
         */
        fun withShowPreview(showPreview: Boolean): ChallengeParticipantsFragmentBuilder = apply {
            this.showPreview = showPreview
        }
    }

    companion object
}
