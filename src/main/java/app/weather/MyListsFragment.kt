/*
 * Shows up to two stacked snippet lists, driven by two parcelable data sources that a Builder
 * packs into the fragment arguments. onCreateView unpacks the sources, promotes a lone second
 * source to first, and adds the first list as a tagged child fragment. When that list reports
 * loaded items through onItemsLoaded, the second list is added below it in the same container,
 * optionally preceded by a divider. Both steps look up their tags first, so a list the child
 * fragment manager already holds is not added again.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.ToolbarFragment
import app.content.IdListDataSource
import app.content.OoiDataSource
import app.content.QuerySource
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.overlay.PagerData
import app.snippets.SnippetListFragment
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import purchase.PurchaseSettings
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Acts as both click listener and load listener for the child lists it creates. A click opens the
 * snippet, and a load can trigger the second list.
 */
class MyListsFragment : ToolbarFragment(), SnippetListFragment.ItemClickListener,
    SnippetListFragment.ItemsLoadedListener {

    /**
     * Read from the arguments in onCreateView. After the promotion there, secondSource is non-null
     * only when firstSource was also given.
     */
    private var firstSource: OoiDataSource? = null
    private var secondSource: OoiDataSource? = null
    /**
     * Only honoured while a first source exists; it is reset to false when the second source is
     * promoted.
     */
    private var showDivider: Boolean = false
    private var autoHideIfEmpty: Boolean = false

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    /**
     * A child list calls this once its items are loaded. Only the list tagged FIRST_FRAGMENT_TAG
     * with at least one element leads anywhere, so an empty first list means the second list never
     * appears.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {
        if (!canExecuteTransaction()) return
        val tag = fragment.tag
        // The SECOND_FRAGMENT_TAG lookup means a repeated load, or a restored child fragment, adds
        // nothing new.
        if (FIRST_FRAGMENT_TAG == tag && pagerData.allElements.isNotEmpty() &&
            childFragmentManager.findFragmentByTag(SECOND_FRAGMENT_TAG) == null) {
            val transaction = childFragmentManager.beginTransaction()
            if (showDivider) {
                transaction.add(
                    R.id.fragment_container,
                    DividerFragment.newInstance(
                        DisplayOptions.newBuilder()
                            .setTextSize(64)
                            .setCompact(true)
                            .setDrawablePadding(16)
                            .setIconRes(0)
                            .build()
                    )
                )
            }

            val source = secondSource
            // A source counts only if it is a QuerySource with a query or an IdListDataSource with
            // at least one id. For example, an IdListDataSource with an empty id list gives false,
            // and nothing is committed.
            val sourceIsValid = when {
                source is QuerySource && source.repositoryQuery != null -> true
                source is IdListDataSource -> source.ids != null && source.ids.isNotEmpty()
                else -> false
            }
            if (sourceIsValid) {
                // Unlike the first list, this one keeps its action menus via setActionMenus().
                // Both lists turn off nested scrolling and swipe-to-refresh.
                val listBuilder = SnippetListFragment.newBuilder()
                    .setActionMenus()
                    .setNestedScrolling(false)
                    .setSwipeToRefresh(false)
                    .setAutoHideIfEmpty(autoHideIfEmpty)
                if (source is QuerySource) {
                    listBuilder.setRepositoryQuery(source.repositoryQuery)
                } else if (source is IdListDataSource) {
                    listBuilder.setDataSourceIds(source.ids)
                }
                // The second list goes into the same container as the first, after the divider
                // when one was added. It is tagged so that later loads can find it.
                transaction.add(R.id.fragment_container, listBuilder.build(), SECOND_FRAGMENT_TAG)
                transaction.commit()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewHolder = LayoutHolder.inflate(
            R.layout.fragment_my_lists_module, inflater, container)
        val toolbar = viewHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The arguments are read on every view creation, so the fields always follow the Bundle
        // built by Builder.buildArguments.
        arguments?.let {
            firstSource = it.getParcelable(ARG_SECOND_FIRST_SOURCE)
            secondSource = it.getParcelable(ARG_SECOND_DATA_SOURCE)
            showDivider = it.getBoolean(ARG_SHOW_DIVIDER)

            autoHideIfEmpty = it.getBoolean("auto_hide_if_empty")

            // a lone second source is shown as the first one, without divider
            if (secondSource != null && firstSource == null) {
                firstSource = secondSource
                secondSource = null
                showDivider = false
            }
        }

        // The create-basket menu is inflated from within the observer when it reports pro status
        // or when PurchaseSettings has pro upgrades enabled.
        MembershipGates.observeProPresence(this) { isPro: Boolean ->
            if (isPro || PurchaseSettings.isProUpgradesEnabled(requireContext())) {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        // Runs only when no child tagged FIRST_FRAGMENT_TAG exists, so a list the child fragment
        // manager restored is reused rather than duplicated.
        if (canExecuteTransaction() && childFragmentManager.findFragmentByTag(FIRST_FRAGMENT_TAG) == null) {
            val source = firstSource
            val sourceIsValid = when {
                source is QuerySource && source.repositoryQuery != null -> true
                source is IdListDataSource -> source.ids != null && source.ids.isNotEmpty()
                else -> false
            }
            if (sourceIsValid) {
                // The first list is built with clearActionMenus(), so it shows no action menus.
                // Its source is checked with the same rule used for the second list.
                val listBuilder = SnippetListFragment.newBuilder()
                    .clearActionMenus()
                    .setNestedScrolling(false)
                    .setSwipeToRefresh(false)
                    .setAutoHideIfEmpty(autoHideIfEmpty)
                if (source is QuerySource) {
                    listBuilder.setRepositoryQuery(source.repositoryQuery)
                } else if (source is IdListDataSource) {
                    listBuilder.setDataSourceIds(source.ids)
                }
                childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, listBuilder.build(), FIRST_FRAGMENT_TAG)
                        .commit()
            }
        }

        markInsetsHandled(viewHolder.findView(R.id.fragment_container))
        return viewHolder.view
    }

    /**
     * Collects the options and turns them into the argument Bundle. build() and buildArguments()
     * read the builder's current state, so the setters must be called first.
     */
    class Builder {
        private var firstSource: OoiDataSource? = null
        private var secondSource: OoiDataSource? = null
        private var showDivider: Boolean = false
        private var title: String? = null
        @StringRes private var titleResId = -1
        private var autoHideIfEmpty: Boolean = false

        /**
         * With true, the second source becomes a query over starred baskets; with false, it is
         * cleared to null.
         */
        fun setShowStarredBaskets(showStarredBaskets: Boolean): Builder = apply {
            secondSource = when {
                showStarredBaskets -> {
                    // The source is obtained by building a SnippetListFragment with that query,
                    // creating a new builder from the built fragment's arguments, and reading its
                    // dataSource. The stored value is therefore what SnippetListFragment reads
                    // back from its own arguments.
                    SnippetListFragment.newBuilder(
                        SnippetListFragment.newBuilder()
                            .setDataSource(QuerySource(StarredBasketsRepositoryQuery.builder().build()))
                            .build().arguments
                    ).dataSource
                }
                else -> {
                    null
                }
            }
        }

        /**
         * With true, the first source becomes a basket query that excludes the MY_MAP and
         * RECENTLY_VIEWED baskets by local id; with false, it is cleared. The value is produced by
         * the same arguments round trip as in setShowStarredBaskets.
         */
        fun setShowMyLists(showMyLists: Boolean): Builder = apply {
            firstSource = when {
                showMyLists -> {
                    SnippetListFragment.newBuilder(
                        SnippetListFragment.newBuilder().setDataSource(
                                QuerySource(BasketsRepositoryQuery.builder()
                                        .excludeIds(
                                                BasketsRepository.BasketId.MY_MAP.localId,
                                                BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                                        .build()
                                )
                        ).build().arguments
                    ).dataSource
                }
                else -> {
                    null
                }
            }
        }

        fun setShowDivider(showDivider: Boolean): Builder = apply {
            this.showDivider = showDivider
        }

        fun setTitleRes(@StringRes title: Int): Builder = apply {
            this.titleResId = title
        }

        fun setTitle(title: String?): Builder = apply {
            this.title = title
        }

        fun build(): MyListsFragment = MyListsFragment().apply {
            arguments = buildArguments()
        }

        fun buildArguments(): Bundle = Bundle().apply {
            // With neither a title string nor a resource id set, the default
            // NavigationR.string.lists is written into the builder's own titleResId field, so it
            // persists for later calls.
            if (title == null && titleResId == -1) {
                titleResId = NavigationR.string.lists
            }

            // -1 marks an unset id. When both a string title and a resource id were set, both are
            // written.
            if (titleResId != -1) {
                putInt("module_title_id", titleResId)
            }
            title?.let { putString("module_title", it) }

            putBoolean(ARG_SHOW_DIVIDER, showDivider)
            // Both sources may be null; onCreateView then adds no list for them.
            putParcelable(ARG_SECOND_FIRST_SOURCE, firstSource)
            putParcelable(ARG_SECOND_DATA_SOURCE, secondSource)
            putBoolean("auto_hide_if_empty", autoHideIfEmpty)
        }
    }

    companion object {
        /**
         * These argument keys are shared by Builder.buildArguments and onCreateView. The two tags
         * identify the lists in childFragmentManager.
         */
        private const val ARG_SECOND_DATA_SOURCE = "ARG_SECOND_DATA_SOURCE"
        private const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        private const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"
        private const val FIRST_FRAGMENT_TAG = "first_fragment"
        private const val SECOND_FRAGMENT_TAG = "second_fragment"

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
