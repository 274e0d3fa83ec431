/*
 * Shows a challenge participant's accepted and rejected tracks as two snippet galleries, each in
 * its own child fragment container. onCreate reads the challenge id and prepares the view model,
 * and onCreateView inflates the layout and keeps the divider. onActivityCreated then starts
 * observing the challenge, so the id is set before observation begins. Each emitted Challenge runs
 * updateTracks, which rebuilds both galleries from the participant's track lists and swaps them in
 * with one child transaction. The fixed fragment tags set there let onHeaderButtonClick tell the
 * rejected gallery apart and open a help page instead of the full list.
 */
package challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.avalanche.KnowledgePageFragment
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import app.viewmodel.ChallengeViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import collections.CollectionUtils2

class ChallengeTracksFragment : ToolbarFragment(), SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.HeaderListener, Observer<Challenge> {

    private lateinit var challengeId: String
    private lateinit var viewModel: ChallengeViewModel

    private lateinit var formatter: TextFormatter
    private lateinit var challengeFormatter: ChallengeFormatter

    private var divider: DividerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalArgumentException with this message when the argument is absent;
        // newInstance always sets this key.
        challengeId = requireNotNull(arguments?.getString("ooi_id")) {
            "Must not be started without ooiId argument"
        }

        // The view model is scoped to this fragment, so it is kept across configuration changes
        // while the fragment lives.
        viewModel = ViewModelProvider(this).get(ChallengeViewModel::class.java)

        formatter = TextFormatter.create(requireContext())
        challengeFormatter = ChallengeFormatter(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_challenge_related_tracks_module, inflater, container
        )

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // This local shadows the container parameter; it is the view passed to markInsetsHandled,
        // not the inflated root.
        val container = layoutHolder.findView<LinearLayout>(R.id.challenge_track_content_container)
        divider = layoutHolder.findView(R.id.divider)

        val view: View = layoutHolder.view
        markInsetsHandled(container)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission reaches onChanged and so updateTracks; LiveData stops delivering once
        // observerLifecycleOwner is destroyed.
        viewModel.loadChallenge(challengeId).observe(observerLifecycleOwner(), this)
    }

    override fun onChanged(challenge: Challenge?) {
        updateTracks(challenge)
    }

    private fun updateTracks(challenge: Challenge?) {
        // One transaction carries both replacements so the two galleries change together.
        val fragmentTransaction = childFragmentManager.beginTransaction()

        val successfullyProcessedTracks = SnippetGalleryFragment.createBuilder()
            .setAutoHideIfEmpty(true)
            .setUseLargeHeaderPadding(true)
            .setShowHeaderButton(true)

        // A null challenge or participant passes null through the safe calls into
        // CollectionUtils.asIdList.
        successfullyProcessedTracks
            .setOptions(
                buildTrackList(
                    CollectionUtils.asIdList(
                        challenge?.challengeParticipant?.addedTracks?.let {
                            CollectionUtils2.copyList(it)
                        }
                    )
                )
            )

        // Replacing by container means each emission discards the previous gallery fragment rather
        // than stacking another one.
        fragmentTransaction.replace(
            R.id.challenge_qualified_tracks_container, successfullyProcessedTracks.build(),
            QUALIFIED_TRACK_FRAGMENT_TAG
        )

        val invalidTracks = challenge?.challengeParticipant?.invalidTracks

        // The divider is only updated when the invalid tracks are known
        if (invalidTracks != null) {
            // For example, two invalid tracks make the divider VISIBLE, while zero make it GONE so
            // it takes no layout space.
            divider?.visibility = if (invalidTracks.size > 0) View.VISIBLE else View.GONE
        }

        val invalidTracksList = SnippetGalleryFragment.createBuilder()
            .setTitle(getString(com.zendelix.navigation.R.string.challenges_otherRejectedTracks))
            .setShowAllButtonTextResId(com.zendelix.navigation.R.string.help_title)
            .setShowHeaderButton(true)
            .setAutoHideIfEmpty(true)
            .setUseLargeHeaderPadding(true)
            .setLargeButtonTextResId(com.zendelix.navigation.R.string.seeAll)

        invalidTracksList.setOptions(
            buildTrackList(
                CollectionUtils.asIdList(
                    challenge?.challengeParticipant?.invalidTracks?.let {
                        CollectionUtils2.copyList(it)
                    }
                )
            )
        )

        fragmentTransaction.replace(
            R.id.my_challenges_disqualified_tracks_container, invalidTracksList.build(),
            DISQUALIFIED_TRACK_FRAGMENT_TAG
        )

        // When the fragment cannot run a transaction, this update is dropped and the galleries
        // keep their previous content until the next emission.
        if (canExecuteTransaction()) {
            fragmentTransaction.commit()
        }
    }

    private fun buildTrackList(
        snippets: List<String>
    ): SnippetListFragment.Builder {
        // Lists show at most 25 items, vertically, with clicks enabled but long clicks disabled,
        // and without swipe refresh, nested scrolling or ads.
        return SnippetListFragment.newBuilder()

            .setDataSourceIds(snippets)
            .setSwipeToRefresh(false)
            .setNestedScrolling(false)
            .setItemsClickableAndLongClickable(true, false)
            .setEnableAds(false)
            .setMaxVisibleItems(25)
            .setOrientation(RecyclerView.VERTICAL)
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {

        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onLargeButtonClick(fragment: SnippetGalleryFragment?) {
        if (fragment != null) {
            OoiNavigator.openOoiList(this, fragment)
        }
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment?) {
        // The comparison relies on the tag given in updateTracks; any other gallery, including the
        // qualified one, opens its full list.
        if (fragment?.tag == DISQUALIFIED_TRACK_FRAGMENT_TAG) {
            OoiNavigator.showKnowledgePage(
                this@ChallengeTracksFragment, KnowledgePageFragment.Config(
                    OoiNavigator.HelpPage.CHALLENGES_DISQUALIFIED_TRACKS,
                    KnowledgePageFragment.ButtonAction.CLOSE
                )
            )
        } else if (fragment != null) {
            OoiNavigator.openOoiList(this, fragment)
        }
    }

    companion object {
        private const val QUALIFIED_TRACK_FRAGMENT_TAG = "qualified_tracks_fragment"
        private const val DISQUALIFIED_TRACK_FRAGMENT_TAG = "disqualified_tracks_fragment"

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeTracksFragment {
            val arguments = Bundle().apply {
                // module_title_id carries a string resource id, while ooi_id must match the key
                // read in onCreate.
                putInt("module_title_id", com.zendelix.navigation.R.string.challenges_tracks)
                putString("ooi_id", ooiId)
            }
            return ChallengeTracksFragment().apply { this.arguments = arguments }
        }
    }
}
