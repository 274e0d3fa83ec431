package app.quadelia;

import android.content.Context;
import android.os.Bundle;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.List;

import app.livedata.PagedLiveData;
import app.overlay.PagerData;
import app.paging.PagingRecyclerViewAdapter;
import app.viewmodel.OoiActionViewModel;

/**
 * A screen showing one paged list: its view model's data source feeds the adapter page by page,
 * and the next page is asked for when the list reaches its end.
 */
public abstract class ListFragmentBase<T extends Identifiable, A extends PagingRecyclerViewAdapter<T>>
        extends BaseFragment implements Observer<PagerData<T>> {

    private static final String EMPTY_VIEW_CONFIGURATION = "empty_view_configuration";
    private static final String EMPTY_VIEW_TAG = "empty_view";

    private OoiActionViewModel<T> actionViewModel;
    private PagedLiveData<T> dataSource;
    private A listAdapter;
    private RecyclerView recyclerView;
    private FrameLayout contentContainer;
    private boolean pagingEnabled = true;
    /** Whether the list asks for the next page at its end (the builder's "load more"); item snapping's paging leaves it. */
    private boolean loadMoreEnabled = true;
    /** True from a page request until the data source delivers its next value. */
    private boolean loading = false;
    @Nullable
    private PagerData<T> lastResult;

    public abstract OoiActionViewModel<T> createViewModel();

    public abstract A createAdapter();

    public RecyclerView.LayoutManager createLayoutManager(@NonNull Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionViewModel = createViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        contentContainer = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(createLayoutManager(context));
        listAdapter = createAdapter();
        listAdapter.setPager(new PagingRecyclerViewAdapter.Pager2() {
            @Override
            public void loadMore() {
                if (loadMoreEnabled && dataSource != null) {
                    loading = lastResult == null || lastResult.getPager().hasNext();
                    dataSource.queryNextPage();
                }
            }

            @Override
            public boolean hasNext() {
                return loadMoreEnabled && lastResult != null && lastResult.getPager().hasNext();
            }
        });
        recyclerView.setAdapter(listAdapter);
        contentContainer.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return contentContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass may have put the list into a SwipeRefreshLayout; its gesture follows the hook.
        if (recyclerView.getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) recyclerView.getParent()).setEnabled(isPullToRefreshEnabled());
        }
        if (actionViewModel != null && actionViewModel.shouldCreateDataSource(getArguments())) {
            dataSource = actionViewModel.initDataSource(getArguments());
        }
        if (dataSource != null) {
            loading = true;
            dataSource.observe(getViewLifecycleOwner(), this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        contentContainer = null;
    }

    /** A new value of the data source: all elements loaded so far. */
    @Override
    public void onChanged(PagerData<T> result) {
        lastResult = result;
        loading = false;
        if (listAdapter == null) {
            return;
        }
        // The page asked for at the list's end has arrived: binding the end again may ask for the next one.
        listAdapter.setLoadingState(LoadingStateView.LoadingState.IDLE);
        List<T> items = result != null ? result.getAllElements() : new ArrayList<>();
        onItemsUpdated(items);
        showEmptyState(result != null && items.isEmpty());
        if (result != null) {
            onItemsLoaded(result);
        }
        restoreScrollState();
    }

    /** Shows the empty state the builder put into the arguments ("empty_view_configuration") over an empty list. */
    private void showEmptyState(boolean empty) {
        View emptyView = contentContainer != null ? contentContainer.findViewWithTag(EMPTY_VIEW_TAG) : null;
        if (emptyView != null) {
            contentContainer.removeView(emptyView);
        }
        EmptyStateModel configuration = getArguments() != null ? getArguments().getParcelable(EMPTY_VIEW_CONFIGURATION) : null;
        if (empty && configuration != null && contentContainer != null) {
            emptyView = EmptyStateModel.createView(this, configuration, contentContainer);
            emptyView.setTag(EMPTY_VIEW_TAG);
            contentContainer.addView(emptyView);
        }
    }

    /** Replaces the whole data set: the adapter gets the items (hosts such as the map's snippet sheet pass theirs here). */
    public void onItemsUpdated(List<T> items) {
        if (listAdapter != null) {
            listAdapter.setItems(items);
        }
    }

    /** Called after a page was loaded. */
    public void onItemsLoaded(PagerData<T> items) {
        onDataLoaded(items);
    }

    /** The same moment, under the name that some lists override. */
    public void onDataLoaded(PagerData<T> items) {
    }

    public void restoreScrollState() {
    }

    /** The views shared with the next screen in a transition; none by default. */
    public List<Pair<View, String>> getSharedElements(Object... args) {
        return new ArrayList<>();
    }

    public boolean shouldShowAds() {
        return false;
    }

    public boolean isPullToRefreshEnabled() {
        return true;
    }

    /** Whether a page of the list is being loaded: no value has arrived since the last request. */
    public boolean isLoading() {
        return loading;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    /**
     * Builds the data source anew from the current arguments, for a host that changed them (for
     * example a new filter); the list then shows the new source's first page.
     */
    public void reload() {
        if (actionViewModel == null || getView() == null) {
            return;
        }
        actionViewModel.detachDataSource(getViewLifecycleOwner());
        lastResult = null;
        dataSource = actionViewModel.initDataSource(getArguments());
        if (dataSource != null) {
            loading = true;
            dataSource.observe(getViewLifecycleOwner(), this);
        }
    }

    /** Reloads the list, unless the fragment is detached or its state is saved. */
    public void refreshIfAttached() {
        if (!isDetached() && !isStateSaved() && actionViewModel != null) {
            loading = dataSource != null;
            actionViewModel.refreshDataSource();
        }
    }

    /** Redraws the row of the item with the given id. */
    public void refreshItem(@Nullable String listItemId) {
        if (listAdapter == null || listItemId == null) {
            return;
        }
        int index = listAdapter.indexOfItem(item -> item != null && listItemId.equals(item.getId()));
        if (index != -1) {
            listAdapter.notifyItemChanged(index);
        }
    }

    public OoiActionViewModel<T> getActionViewModel() {
        return actionViewModel;
    }

    public A getListAdapter() {
        return listAdapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ViewGroup getContainerView() {
        return contentContainer;
    }
}
