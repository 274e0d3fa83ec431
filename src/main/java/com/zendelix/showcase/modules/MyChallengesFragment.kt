/*
 * Shows the signed-in user's challenges as one gallery of snippets, rebuilt from the view model's
 * challenge list each time that list is emitted. onCreate sets up the view model and formatters,
 * and onCreateView wires the toolbar menu, pull-to-refresh and the reload button to that view
 * model. onActivityCreated then starts observing, so the view model must already exist, and the
 * Android lifecycle guarantees onCreate runs first. Each emission is split into running, completed
 * and finished groups, each sorted by its own comparator. The concatenated ids replace the child
 * gallery fragment, and the loading and refresh indicators clear once that replacement commits.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.LayoutHolder
import challenges.ChallengeFormatter
import com.zendelix.navigation.R as NavR
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import app.extensions.canExecuteTransaction
import formatting.TextFormatter
import app.quadelia.EmptyStateModel
import app.menu.OoiNavigator
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.viewmodel.ChallengesViewModel

/**
 * Lists the user's challenges: running ones first, then completed ones, then finished ones.
 */
class MyChallengesFragment : ToolbarFragment(), SnippetListFragment.ItemClickListener {

    /**
     * Assigned in onCreate, which runs before the view listeners and the observer that use it.
     */
    private lateinit var viewModel: ChallengesViewModel
    private lateinit var textFormatter: TextFormatter
    private lateinit var challengesUtils: ChallengeFormatter
    /**
     * Nullable because they only exist after onCreateView, and the commit callback reads them with
     * safe calls.
     */
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    companion object {
        @JvmStatic
        fun newInstance(): MyChallengesFragment {
            val bundle = Bundle()
            // The title string resource travels to the fragment in its arguments under this key.
            bundle.putInt("module_title_id", NavR.string.challenges_title_mychallenges)
            val fragment = MyChallengesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every emission runs showMyChallenges again, which replaces the whole child list.
        viewModel.getChallenges().observe(observerLifecycleOwner, Observer(::showMyChallenges))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)
        textFormatter = TextFormatter.create(requireContext())
        challengesUtils = ChallengeFormatter(requireContext())
        // The feature impression is tracked only when getStateChangedConfiguration returns false.
        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.MY_CHALLENGES)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_my_challenges_module, inflater, container)
        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar?.inflateMenu(R.menu.challenges_menu)
        val myChallengeMenuItem: MenuItem? = toolbar?.menu?.findItem(R.id.my_challenge_menu)
        myChallengeMenuItem?.isVisible = false
        // Only the all-challenges item is handled and returns true. Any other item returns false
        // and is left unconsumed.
        toolbar?.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.all_challenge_menu -> {
                    //go to all challenges screen
                    Analytics.trackPurchase()
                    delegate.openFragment(ChallengesModuleFragment.newInstance(), null)
                    true
                }
               else -> false
            }
        }

        swipeRefreshLayout = holder.findView(R.id.swipe_refresh_layout)
        // The pull distance is 180 dp turned into pixels, so on a screen with density 2 it becomes
        // 360 px.
        swipeRefreshLayout?.setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener {
            viewModel.refresh()
        }

        loadingStateView = holder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener {
            viewModel.reload()
            // BUSY stays on until the next successful commit in showMyChallenges sets it back to
            // IDLE.
            loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        }
        // The view starts as busy until the first list is committed.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)

        val view = holder.view
        markInsetsHandled(view)
        return view
    }


    private fun showMyChallenges(myChallenges: List<OoiDetailed>?) {
        if (!canExecuteTransaction(this)) return
        val transaction = childFragmentManager.beginTransaction()

        // Every item is cast to Challenge. A challenge is in progress only if it is running and
        // has a known percent whose integer part is below 100, so 99 is kept while 100 or null is
        // dropped.
        val inProgress = myChallenges?.asSequence()?.filter {
            val challenge = it as Challenge
            if (!challenge.isRunning) return@filter false
            val percent = challengesUtils.getProgressPercent(challenge, challenge.challengeParticipant)
            percent != null && percent.toInt() < 100
        }?.sortedWith(ProgressComparator())?.mapNotNull { it.id }?.toList()

        // Completion is checked through the formatter alone, with no running or finished
        // condition.
        val completed = myChallenges?.asSequence()?.filter {
            challengesUtils.isCompleted(it as Challenge)
        }?.sortedWith(CompletedDateComparator())?.mapNotNull { it.id }?.toList()

        // Finished challenges that the formatter does not count as completed.
        val others = myChallenges?.asSequence()?.filter {
            (it as Challenge).isFinished && !challengesUtils.isCompleted(it)
        }?.sortedWith(EndDateComparator())?.mapNotNull { it.id }?.toList()

        // A null input makes every group empty, and challenges matching no group are left out. For
        // example, running at 40% "a", completed "b" and finished "c" give the list [a, b, c].
        val all: List<String> = inProgress.orEmpty() + completed.orEmpty() + others.orEmpty()
        val config = buildChallengeListConfig(all)

        transaction.replace(R.id.my_challenges_container, SnippetGalleryFragment.createBuilder().setOptions(config)
                .build(), "my_challenges_fragment")
        // Indicators are reset only once the replacement has actually been committed.
        transaction.runOnCommit {
            loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
            swipeRefreshLayout?.isRefreshing = false
        }

        // If this second check fails, the transaction is never committed, so the commit callback
        // never runs and the indicators keep their current state.
        if (canExecuteTransaction(this)) {
            transaction.commit()
        }
    }

    private fun buildChallengeListConfig(challengesIdList: List<String>): SnippetListFragment.Builder {

        return SnippetListFragment.newBuilder()
                .setDataSourceIds(challengesIdList)
                .setMode(1)
                .setShowHeader(false)
                .setShowSnippetTitles(true)
                .setShowSnippetCopyrights(false)
                .setShowLoadMore(false)
                .setEmptyViewConfiguration(
                        EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_challenges_empty)
                                .setText(requireContext().getString(NavR.string.challenges_empty_title))
                                .build()
                )

    }

    // Highest progress first
    private inner class ProgressComparator : Comparator<OoiDetailed> {
        /**
         * Declared inner so it can reach challengesUtils. Swapping the arguments gives a
         * descending order: for 80 and 30, compareValues(30, 80) is negative, so 80 comes first. A
         * null percent counts as smallest and sorts last.
         */
        override fun compare(o1: OoiDetailed, o2: OoiDetailed): Int {
            val challenge2 = o2 as Challenge
            val progress2 = challengesUtils.getProgressPercent(challenge2, challenge2.challengeParticipant)
            val challenge1 = o1 as Challenge
            val progress1 = challengesUtils.getProgressPercent(challenge1, challenge1.challengeParticipant)
            return compareValues(progress2, progress1)
        }

    }

    /**
     * Arguments are swapped so the newest completion comes first. A missing participant or
     * completion date sorts last.
     */
    private class CompletedDateComparator : Comparator<OoiDetailed> {
        override fun compare(o1: OoiDetailed, o2: OoiDetailed): Int {
            val date2 = (o2 as Challenge).challengeParticipant?.completedDateTime
            val date1 = (o1 as Challenge).challengeParticipant?.completedDateTime
            return compareValues(date2, date1)
        }

    }

    /**
     * Latest end date first, and a null end date sorts last.
     */
    private class EndDateComparator : Comparator<OoiDetailed> {
        override fun compare(o1: OoiDetailed, o2: OoiDetailed): Int {
            return compareValues((o2 as Challenge).endDateTime, (o1 as Challenge).endDateTime)
        }

    }

}
