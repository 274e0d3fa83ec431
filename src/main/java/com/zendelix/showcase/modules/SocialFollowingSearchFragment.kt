/*
 * Screen for finding people to follow. A search toolbar sends typed or spoken queries to a
 * fragment-scoped view model, and the view model's suggestions fill a results gallery; a second
 * gallery shows social user recommendations from its own data source. onCreateView wires the
 * toolbar and adds both child galleries under fixed tags, reusing any already registered under
 * those tags. onActivityCreated then observes the view model's suggestions and searching flag.
 * Voice input leaves through a recognizer intent with request code 22 and returns through
 * onActivityResult, which writes the recognized text into the toolbar.
 */
package com.zendelix.showcase.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.zendelix.navigation.R
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import app.content.UserRecommendationsDataSource
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.quadelia.EmptyStateModel
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import app.viewmodel.SuggestionViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

class SocialFollowingSearchFragment : ToolbarFragment(), SnippetGalleryFragment.HeaderListener, SnippetListFragment.ItemClickListener, SearchToolbar.SearchListener {

    companion object Factory {
        @JvmStatic
        fun newInstance(): SocialFollowingSearchFragment {
            // The arguments bundle carries only a title string resource under the key
            // module_title_id.
            return SocialFollowingSearchFragment().apply {
                arguments = Bundle().apply {
                    putInt(
                        "module_title_id",
                        R.string.pelvanix_people_picker_empty_search
                    )
                }
            }
        }
    }

    /**
     * The view model is scoped to this fragment, so a search and its results last only as long as
     * this screen.
     */
    private val viewModel by viewModels<SuggestionViewModel>()
    private var searchToolbar: SearchToolbar? = null
    /**
     * Both child references stay null when the fragment manager cannot run a transaction. Code
     * that reads them uses safe calls, so a null reference just skips its work.
     */
    private var searchResultsFragment: SnippetGalleryFragment? = null
    private var recommendationsFragment: BaseFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(
            AppR.layout.fragment_social_following_search_module, inflater, container
        )
        with(holder) {
            searchToolbar = findView(AppR.id.search_view)
            searchToolbar?.run {
                // The fragment receives the toolbar's callbacks, and the toolbar opens already
                // expanded, so the screen starts in search mode.
                setListener(this@SocialFollowingSearchFragment)
                setArrowOnly(true)
                expand()
            }

            // initialize search fragment
            searchResultsFragment =
                childFragmentManager.findFragmentByTag("search_results_fragment") as? SnippetGalleryFragment

            // The tag lookup comes first so that, after recreation, the fragment manager's
            // restored child is reused and no second gallery is added under the same tag.
            if (searchResultsFragment == null) {
                // If no transaction can run, searchResultsFragment stays null and the suggestions
                // observer later drops every result.
                if (canExecuteTransaction(this@SocialFollowingSearchFragment)) {
                    val options = SnippetListFragment.newBuilder()
                        .setMode(1)
                        .setNestedScrolling(false)
                        .setReferenceMode(1)
                        .clearActionMenus()
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEmptyViewConfiguration(
                            EmptyStateModel.newBuilder()
                                .setHint(getString(R.string.no_results))
                                .setImageRes(
                                    AppR.drawable.search_empty
                                )
                                .build()
                        )
                        .setEnableAds(false)

                    // The header button is turned off, and the list options above give an
                    // empty-state hint and image for searches with no matches.
                    searchResultsFragment = SnippetGalleryFragment.createBuilder()
                        .setShowHeaderButton(false)
                        .setOptions(options)
                        .build()

                    // the results stay hidden until the first suggestions arrive
                    childFragmentManager
                        .beginTransaction()
                        .add(
                            AppR.id.fragment_container,
                            searchResultsFragment!!,
                            "search_results_fragment"
                        )
                        .hide(searchResultsFragment!!)
                        .commit()
                }
            }

            // initialize recommendations fragment
            recommendationsFragment =
                childFragmentManager.findFragmentByTag("recommendations_fragment") as? SnippetGalleryFragment

            // The lookup result is cast to SnippetGalleryFragment but stored as BaseFragment,
            // which is enough for the identity check in onHeaderButtonClick.
            if (recommendationsFragment == null) {
                if (canExecuteTransaction(this@SocialFollowingSearchFragment)) {
                    recommendationsFragment = SnippetGalleryFragment.createBuilder()
                        .setShowHeaderButton(false)
                        .setUseLargeHeaderPadding(true)
                        .setTitle(getString(R.string.feedfollow_suggested_following_heading))
                        .setAutoHideIfEmpty(true)
                        .setOptions(
                            SnippetListFragment.newBuilder()
                                .setBackgroundColor(AppR.color.oa_gray_background)
                                .setMode(1)
                                .setMaxVisibleItems(10)
                                .setNestedScrolling(false)
                                .setReferenceMode(1)
                                .clearActionMenus()
                                .setItemsClickableAndLongClickable(true, false)
                                .setSwipeToRefresh(false)
                                .setEnableAds(false)
                                .setDataSource(
                                    UserRecommendationsDataSource(
                                        UserRecommendationsQuery.builder()
                                            .type(UserRecommendationsQuery.Type.SOCIAL)
                                            .build()
                                    )
                                        .apply {
                                            // The recommendations load as soon as the list starts,
                                            // and the first load forces a refresh instead of using
                                            // earlier data.
                                            setLoadOnStart(true)
                                            isForceRefreshOnInitialLoad = true
                                        }
                                )
                        )
                        .build()

                    // Unlike the results gallery, this one is added visible; setAutoHideIfEmpty
                    // lets it hide itself when no recommendations come back.
                    childFragmentManager
                        .beginTransaction()
                        .add(
                            AppR.id.fragment_container_recommendations,
                            recommendationsFragment!!,
                            "recommendations_fragment"
                        )
                        .commit()
                }
            }

            markInsetsHandled(findView<View>(AppR.id.fragment_container))
        }
        return holder.view
    }

    override fun onSearchClosed() {
        // Close events that arrive while the fragment is not resumed are ignored, so the back
        // stack is only popped during normal interaction.
        if (isResumed) {
            delegate.popBackStack()
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        with(viewModel) {
            // The observer shows the hidden results gallery in its own transaction the first time
            // suggestions arrive, then hands every later list to setSnippets. If the gallery was
            // never created, each emission is ignored.
            getSuggestions().observe(lifecycleOwner) { suggestions ->
                searchResultsFragment?.also { resultsFragment ->
                    if (resultsFragment.isHidden) {
                        childFragmentManager.beginTransaction()
                            .show(resultsFragment).commit()
                    }
                    resultsFragment.setSnippets(suggestions)
                }
            }
            // The toolbar's progress indicator follows the view model's searching flag.
            getSearching().observe(lifecycleOwner) { isSearching ->
                searchToolbar?.setProgressVisible(isSearching)
            }
        }
    }

    override fun onBackClicked() {
        delegate.popBackStack()
    }

    override fun onSearchQuerySubmitted(searchWord: String?) {
        // A null query does nothing. An empty or blank string is still passed to search.
        searchWord?.also { searchWord ->
            with(viewModel) {
                search(searchWord)
            }
        }
    }

    override fun onSearchQueryChanged(s: String?) {
    }

    override fun onVoiceSearchClicked() {
        startVoiceSearch()
    }

    override fun onSearchOpened() {
        // ignore
    }

    override fun onCollapsedChanged(collapsed: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The value 22 must match the request code used in startVoiceSearch; any other request
        // code, a cancelled recognizer or missing data is ignored.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first recognition result is used, which matches the single result requested
            // through EXTRA_MAX_RESULTS.
            result?.firstOrNull()?.also { speechText ->
                if (!speechText.isBlank()) {
                    // The query is posted to the handler, so it runs after onActivityResult
                    // returns instead of inside it.
                    getHandler().post {
                        searchFor(speechText)
                    }
                }
            }
        }
    }

    override fun onLargeButtonClick(fragment: SnippetGalleryFragment) {
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        // The list title depends on which gallery raised the click: the recommendations gallery
        // gets the user recommendations title, and any other gallery gets the results title.
        OoiNavigator.openOoiList(
            this,
            fragment,
            arrayOf(MapListModuleFragment.NavigationViewItem.LIST),
            1,
            if (fragment == recommendationsFragment) getString(R.string.userRecommendations) else getString(
                R.string.results
            )
        )
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    private fun searchFor(searchWord: String) {
        // Spoken text goes through the toolbar rather than straight to the view model, so the
        // toolbar's query and its callbacks handle it the same way as typed input.
        searchToolbar?.setQuery(searchWord, true)
    }

    private fun startVoiceSearch() {
        // The recognizer runs in free-form mode with a spoken prompt and is asked for at most one
        // result.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                requireContext().resources.getString(R.string.talk_now)
            )
            putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS,
                1
            )
        }
        startActivityForResult(intent, 22)
    }
}
