/*
 * Lists detailed OoIs related to one item and merges two inputs: paged data from the base list
 * class, and a separate list of local items loaded through RelatedOoiViewModel. Paged updates
 * reach onChanged and are kept in pendingChange. Local items reach onRelatedItemsLoaded and are
 * kept in localItems. Each path calls applyItems, which merges whatever is present and passes it
 * to the base class, so the two may arrive in either order. All settings come from the argument
 * Bundle that Builder writes. Row clicks go to the delegate ItemActionListener, and finished loads
 * go to ResultListener2.
 */
package app.related;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.comment.view.ContributionItemView;
import app.content.CommentAnswerSource;
import app.content.IdListDataSource;
import app.content.OoiDataSource;
import app.content.RelatedDataSource;
import app.overlay.PagerData;
import app.quadelia.EmptyStateModel;
import app.quadelia.ListFragmentBase;
import app.paging.TreeItemAdapter;
import app.viewmodel.OoiActionViewModel;
import app.viewmodel.RelatedOoiViewModel;

import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DisplayOptions;

import display.DensityUtils;

import comments.SharedElementTransitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RelatedFragment extends ListFragmentBase<OoiDetailed, RelatedAdapter>
        implements SharedElementTransitions.SharedElementProvider {

    /**
     * Set by createViewModel; while it is null, onActivityCreated starts no related-items load.
     */
    public RelatedOoiViewModel viewModel;

    /**
     * Optional delegate; onDataLoaded checks it for null before use.
     */
    @BaseFragment.Delegate
    public ResultListener2 resultListener;

    /**
     * Optional delegate; each adapter callback checks it for null before forwarding.
     */
    @BaseFragment.Delegate
    public ItemActionListener actionListener;

    /**
     * Last paged data from onChanged, kept so the merge can be redone when the local items change.
     */
    public PagerData<OoiDetailed> pendingChange;
    /**
     * Last list from onRelatedItemsLoaded, already reversed when local items go at the bottom.
     */
    public List<OoiDetailed> localItems;

    public static Builder newBuilder() {
        return new Builder();
    }

    public interface ResultListener2 {
        /**
         * Called if loading new data has finished.
         *
         * @param relatedFragment The calling fragment
         * @param comments data
         */
        void onResult(RelatedFragment relatedFragment, PagerData<OoiDetailed> comments);
    }

    public interface ItemActionListener {

        /**
         * Called if a contribution image gets clicked.
         *
         * @param relatedFragment The calling fragment
         * @param comment         The contribution
         */
        void onImageClick(RelatedFragment relatedFragment, OoiDetailed comment, int imagePosition);

        /**
         * Called if a contribution author gets clicked.
         *
         * @param relatedFragment The calling fragment
         * @param comment         The contribution
         */
        void onAuthorClick(RelatedFragment relatedFragment, OoiDetailed comment, Author author);

        /**
         * Called if the "show the answers" button gets clicked.
         *
         * @param relatedFragment The calling fragment
         * @param comment         The contribution
         */
        void onShowAnswersClick(RelatedFragment relatedFragment, OoiDetailed comment);

        /**
         * Called if the "edit" butteon gets clicked.
         *
         * @param relatedFragment The calling fragment
         * @param comment         The contribution
         */
        void onEditClick(RelatedFragment relatedFragment, OoiDetailed comment);

        /**
         * Called if the "answer" button gets clicked.
         *
         * @param relatedFragment The calling fragment
         * @param comment         The contribution
         */
        void onAnswerClick(RelatedFragment relatedFragment, OoiDetailed comment);
    }

    /**
     * Also used as the swipe-to-refresh callback set in onCreateView.
     */
    public final void reload() {
        getActionViewModel().refreshDataSource();
    }

    /**
     * When either input is missing, any pending page data is passed through unmerged; with no page
     * data nothing is published yet.
     */
    public final void applyItems() {
        // Synchronize list item change
        if (pendingChange == null || localItems == null) {
            if (pendingChange != null) {
                super.onChanged(pendingChange);
            }
            return;
        }

        // Copies are made, so adding local items does not change the lists held in pendingChange
        // when applyItems runs again.
        List<OoiDetailed> totalItems = new ArrayList<>(pendingChange.getAllElements());
        List<OoiDetailed> currentPage = pendingChange.getCurrentPage() == null ? null
                                        : new ArrayList<>(pendingChange.getCurrentPage());

        // A missing key means top, but a fragment with no arguments at all uses bottom.
        boolean insertAtTop = getArguments() != null
                              && getArguments().getBoolean("insert_local_items_at_top",
                true);
        if (currentPage != null) {
            // At the top, local items only go into the first page
            if (insertAtTop && totalItems.size() == currentPage.size()) {
                currentPage.addAll(0, localItems);
            }
            else if (!insertAtTop) {
                // When appending, local items go at the end of whichever page is current.
                currentPage.addAll(localItems);
            }
        }
        if (insertAtTop) {
            totalItems.addAll(0, localItems);
        }
        else {
            totalItems.addAll(localItems);
        }
        // The original pager is reused with the merged lists.
        super.onChanged(new PagerData<>(pendingChange.getPager(), totalItems, currentPage));
    }

    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        final List<Pair<View, String>> transitionPairs = new ArrayList<>();

        // Expects exactly one argument, an OoiDetailed; anything else yields an empty list.
        if (getRecyclerView() == null || args == null || args.length != 1
            || !(args[0] instanceof OoiDetailed)) {
            return transitionPairs;
        }

        final OoiDetailed ooiDetailed = (OoiDetailed) args[0];
        final String id = ooiDetailed.getId();
        final int position = getListAdapter().positionOfId(id);

        // Items no longer in the adapter give no shared elements.
        if (position == AdapterView.INVALID_POSITION) {
            return transitionPairs;
        }

        final RecyclerView.LayoutManager l = getRecyclerView().getLayoutManager();
        // findViewByPosition returns null for a position that is not laid out, so rows off screen
        // contribute nothing.
        final View view = l != null ? l.findViewByPosition(position) : null;
        if (view instanceof ContributionItemView) {
            transitionPairs.addAll(((ContributionItemView) view).getSharedElements(ooiDetailed));
        }

        return transitionPairs;
    }

    @Override
    public OoiActionViewModel<OoiDetailed> createViewModel() {
        viewModel = new ViewModelProvider(this).get(RelatedOoiViewModel.class);
        return viewModel;
    }

    @Override
    public void onChanged(PagerData<OoiDetailed> comments) {
        // The base class receives page data only through applyItems, so local items are never
        // dropped by a page update.
        this.pendingChange = comments;
        applyItems();
    }

    @Override
    public void onDataLoaded(PagerData<OoiDetailed> comments) {
        // Stops the spinner only when onCreateView wrapped the list in a SwipeRefreshLayout.
        if (getRecyclerView() != null && getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
        }
        if (resultListener != null) {
            resultListener.onResult(this, comments);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Falls back to the id in a RelatedDataSource query when no explicit id was given.
        String id = args.getString("ooi_id");
        if (id == null) {
            OoiDataSource dataSource = args.getParcelable("ooi_data_source");
            if (dataSource instanceof RelatedDataSource) {
                id = ((RelatedDataSource) dataSource).getQuery().getId();
            }
        }

        final int[] queryTypes = args.getIntArray("related_content_types");
        // buildArguments writes the types array only when a data source is set, so without one the
        // related items are never loaded.
        if (viewModel != null && id != null && queryTypes != null) {
            final Set<RelatedQuery.Type> types = ParcelableUtils.setFromIntArray(queryTypes,
                    RelatedQuery.Type.class);
            // Each emission goes to onRelatedItemsLoaded for as long as the lifecycle owner is
            // active.
            viewModel.loadRelated(id, types)
                    .observe(getLifecycleOwner(), this::onRelatedItemsLoaded);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView recyclerView = getRecyclerView();
        // Enabled unless the argument turns it off; without arguments it stays enabled.
        recyclerView.setNestedScrollingEnabled(getArguments() == null || getArguments().getBoolean("nested_scrolling_enabled", true));

        // The recycler is moved into a new SwipeRefreshLayout with its original layout params,
        // which are read before it is removed. The refresh layout is then put back into the
        // container at index 0. The trigger distance of 600 is in pixels.
        if (getArguments() == null || getArguments().getBoolean("swipe_to_refresh", true)) {
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
            swipeRefreshLayout.setDistanceToTriggerSync(600);
            swipeRefreshLayout.setOnRefreshListener(this::reload);

            getContainerView().removeView(recyclerView);
            swipeRefreshLayout.addView(recyclerView, layoutParams);
            getContainerView().addView(swipeRefreshLayout, 0, layoutParams);
        }

        recyclerView.addItemDecoration(new TreeItemAdapter(
                requireContext(),
                DisplayOptions.newBuilder()
                        .setTextSize(32)
                        .setIconRes(16)
                        .setBold(true).setCompact(true)
                        .build()
        ));

        // 16 dp converted to pixels for this device, used as top and bottom padding.
        final int padding = DensityUtils.dpToPx(requireContext(), 16f);
        recyclerView.setPadding(0, padding, 0, padding);

        return v;
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }

    @Override
    public void refreshIfAttached() {
        // Refreshes only while attached and before state is saved, when changes are still allowed.
        if (!isDetached() && !isStateSaved() && getActionViewModel() != null) {
            getActionViewModel().refreshDataSource();
        }
    }

    @Override
    public RelatedAdapter createAdapter() {
        // Default is true when the key is missing, but false when the fragment has no arguments.
        boolean showAnswerButtons = getArguments() != null && getArguments().getBoolean("show_answer_buttons", true);
        RelatedAdapter adapter = new RelatedAdapter(this, showAnswerButtons);
        adapter.setItemListener(new RelatedAdapter.ItemClickListener() {
            @Override
            public void onImageClick(OoiDetailed comment, int position) {
                if (actionListener != null) {
                    actionListener.onImageClick(RelatedFragment.this, comment, position);
                }
            }

            @Override
            public void onAuthorClick(OoiDetailed comment, Author author) {
                // Author clicks are dropped when there is no author or the author has no id.
                if (actionListener != null && author != null && author.getId() != null) {
                    actionListener.onAuthorClick(RelatedFragment.this, comment, author);
                }
            }

            @Override
            public void onShowAnswersClick(OoiDetailed comment) {
                if (actionListener != null) {
                    actionListener.onShowAnswersClick(RelatedFragment.this, comment);
                }
            }

            @Override
            public void onEditClick(OoiDetailed comment) {
                if (actionListener != null) {
                    actionListener.onEditClick(RelatedFragment.this, comment);
                }
            }

            @Override
            public void onAnswerClick(OoiDetailed comment) {
                if (actionListener != null) {
                    actionListener.onAnswerClick(RelatedFragment.this, comment);
                }
            }
        });

        // Any negative value, including the default of -1, skips setMaxItems. Zero or more caps
        // the items shown.
        final int maxVisibleItems = getArguments() != null ?
                getArguments().getInt("max_visible_items", RelatedFragment.Builder.DEFAULT_MAX_VISIBLE_ITEMS) :
                RelatedFragment.Builder.DEFAULT_MAX_VISIBLE_ITEMS;
        if (maxVisibleItems >= 0) {
            adapter.setMaxItems(maxVisibleItems);
        }

        return adapter;
    }

    /**
     * In bottom mode the list is reversed, so loaded [A, B, C] is appended after the paged items
     * as [C, B, A].
     */
    public final void onRelatedItemsLoaded(List<OoiDetailed> items) {
        final boolean insertAtTheTop = getArguments() != null
                && getArguments().getBoolean("insert_local_items_at_top", true);
        if (!insertAtTheTop && items != null) {
            items = new ArrayList<>(items);
            Collections.reverse(items);
        }
        // No scroll on the first load (localItems still null), for an empty list, or when the list
        // equals the previous one element by element.
        boolean scrollToTop = localItems != null && items != null && !items.isEmpty() && !items.equals(localItems);
        localItems = items;
        applyItems();
        if (scrollToTop && getRecyclerView() != null && getListAdapter() != null) {
            // Jumps to the first row for top insertion, or to the last data row for bottom
            // insertion.
            int position = insertAtTheTop ? 0 : (getListAdapter().getItemDataCount() - 1);
            getRecyclerView().scrollToPosition(position);
        }
    }

    // Builder for the fragment arguments
    public static class Builder {

        /**
         * Sentinel meaning no limit; see createAdapter.
         */
        private static final int DEFAULT_MAX_VISIBLE_ITEMS = -1;
        public String ooiId;
        public OoiDataSource dataSource;
        public boolean nestedScrollingEnabled;
        public boolean swipeToRefresh;
        public boolean insertLocalItemsAtTop;
        public EmptyStateModel emptyViewConfig;
        public boolean showAnswerButtons;
        public int maxVisibleItems;

        /**
         * Defaults match the fallbacks the fragment uses when a key is absent.
         */
        public Builder() {
            dataSource = null;
            nestedScrollingEnabled = true;
            swipeToRefresh = true;
            insertLocalItemsAtTop = true;
            emptyViewConfig = null;
            showAnswerButtons = true;
            maxVisibleItems = DEFAULT_MAX_VISIBLE_ITEMS;
        }

        /**
         * @param ooiId    Id of the OoI
         * @param pageSize The number of related items to load
         * @return This instance for convenience
         */
        public Builder setOoiId(final String ooiId, final int pageSize) {
            // Sets both the id and a CommentAnswerSource with the given page size. A later
            // setIdList or setDataSource replaces that source, so the last call wins.
            this.ooiId = ooiId;
            dataSource = new CommentAnswerSource(ooiId);
            dataSource.setPageSize(pageSize);
            return this;
        }

        public Builder setEmptyViewConfig(EmptyStateModel emptyViewConfig) {
            this.emptyViewConfig = emptyViewConfig;
            return this;
        }

        public Builder setIdList(List<String> ids) {
            dataSource = new IdListDataSource(ids);
            return this;
        }

        public Builder setInsertLocalItemsAtTop(boolean insertAtTheTop) {
            this.insertLocalItemsAtTop = insertAtTheTop;
            return this;
        }

        public Builder setMaxVisibleItems(int maxVisibleItems) {
            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        public Builder setNestedScrollingEnabled(boolean enabled) {
            this.nestedScrollingEnabled = enabled;
            return this;
        }

        /**
         * Changes only the id and leaves any data source as it is.
         */
        public Builder setOoiIdOnly(final String ooiId) {
            this.ooiId = ooiId;
            return this;
        }

        public Builder setShowAnswerButtons(boolean showAnswerButtons) {
            this.showAnswerButtons = showAnswerButtons;
            return this;
        }

        public Builder setDataSource(OoiDataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setSwipeToRefresh(boolean swipeToRefresh) {
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        public RelatedFragment build() {
            RelatedFragment fragment = new RelatedFragment();
            // The fragment is configured only through this Bundle, which the fragment reads back
            // in onCreateView, createAdapter and onActivityCreated.
            fragment.setArguments(buildArguments());

            return fragment;
        }

        public Bundle buildArguments() {
            Bundle args = new Bundle();
            args.putString("ooi_id", ooiId);

            if (dataSource != null) {
                args.putParcelable("ooi_data_source", dataSource);

                Set<RelatedQuery.Type> types = null;
                // A source reporting RELATED_QUERY is cast to RelatedDataSource and uses its
                // query's types. Any other source gets reviews, questions and community images.
                if (dataSource.getType() == OoiDataSource.DataSourceType.RELATED_QUERY) {
                    RelatedDataSource source = (RelatedDataSource) dataSource;
                    if (source.getQuery() != null) {
                        types = source.getQuery().getTypes();
                    }
                }
                else {
                    // Default for other data sources
                    types = new LinkedHashSet<>(Arrays.asList(
                            RelatedQuery.Type.REVIEWS,
                            RelatedQuery.Type.QUESTIONS,
                            RelatedQuery.Type.COMMUNITY_IMAGES
                    ));
                }

                // A missing or empty set becomes every RelatedQuery.Type, so the stored array is
                // never empty.
                if (types == null || types.isEmpty()) {
                    types = new LinkedHashSet<>(Arrays.asList(RelatedQuery.Type.values()));
                }

                // Stored as ints and turned back into a set with setFromIntArray in
                // onActivityCreated.
                args.putIntArray("related_content_types", ParcelableUtils.asIntArray(types));
            }

            args.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);
            args.putBoolean("swipe_to_refresh", swipeToRefresh);
            args.putBoolean("show_answer_buttons", showAnswerButtons);
            args.putBoolean("insert_local_items_at_top", insertLocalItemsAtTop);

            if (emptyViewConfig != null) {
                args.putParcelable("empty_view_configuration", emptyViewConfig);
            }

            // Always written, so the fragment's own default applies only to bundles not built
            // here.
            args.putInt("max_visible_items", maxVisibleItems);

            return args;
        }
    }
}
