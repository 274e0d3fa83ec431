package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.BaseFragment;

import app.viewmodel.SearchSuggestionViewModel;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * List of suggestions for the text typed into a {@link SearchFragment}: the typed text as a search,
 * type-ahead results, recent searches and the entry to type in coordinates. The text arrives
 * through {@link #setQuery(String)}; picked suggestions and the loading state go to the
 * {@link Listener}, usually the parent fragment.
 */
public class SuggestFragment extends BaseFragment implements SuggestionAdapter.SuggestionListener {

    private static final String EXTRA_BASE_QUERY = "base_query";
    private static final String EXTRA_QUERY_ONLY = "query_only";
    private static final String EXTRA_HIDE_RECENT = "hide_recent";
    private static final String EXTRA_USER_LOCATION = "show_user_location_suggestion";

    public interface Listener {
        void onSuggestLoadingChanged(SuggestFragment fragment, boolean isLoading);

        void onSearchSuggestionSelected(SuggestFragment fragment, SearchSuggestion suggestion);

        void onCoordinateSuggestionSelected(SuggestFragment fragment, CoordinateSuggestion suggestion);

        void onLocationSuggestionSelected(SuggestFragment fragment, LocationSuggestion suggestion);

        void onEnterCoordinatesSuggestionSelected(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion);

        void onOoiSuggestionSelected(SuggestFragment fragment, OoiSuggestion suggestion);
    }

    @BaseFragment.Delegate
    public Listener listener;

    private SearchSuggestionViewModel viewModel;
    private SuggestionAdapter adapter;

    /**
     * @param baseQuery        types and location of the type-ahead requests, null for the defaults
     * @param queryOnly        whether only the typed text is offered, without type-ahead results
     * @param hideRecent       whether recent searches and stored suggestions are left out
     * @param userLocation     whether the current location is offered as a suggestion
     */
    public static SuggestFragment newInstance(@Nullable SuggestQuery baseQuery,
                                              boolean queryOnly,
                                              boolean hideRecent,
                                              boolean userLocation) {
        Bundle args = new Bundle();
        if (baseQuery != null) {
            BundleUtils.put(args, EXTRA_BASE_QUERY, baseQuery);
        }
        args.putBoolean(EXTRA_QUERY_ONLY, queryOnly);
        args.putBoolean(EXTRA_HIDE_RECENT, hideRecent);
        args.putBoolean(EXTRA_USER_LOCATION, userLocation);

        SuggestFragment fragment = new SuggestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        viewModel = new ViewModelProvider(this).get(SearchSuggestionViewModel.class);
        // These settings are read when the suggestions are first requested in onViewCreated.
        viewModel.setSuggestQuery(BundleUtils.getSuggestQuery(args, EXTRA_BASE_QUERY));
        viewModel.setQueryOnly(args.getBoolean(EXTRA_QUERY_ONLY, false));
        viewModel.setHideRecent(args.getBoolean(EXTRA_HIDE_RECENT, false));
        // The view model hands this flag to its suggestion source as "include the location".
        viewModel.setOfflineMode(args.getBoolean(EXTRA_USER_LOCATION, false));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suggest, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.suggest_list);
        adapter = new SuggestionAdapter(this);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.addItemDecoration(adapter.createHeaderProvider(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.getSuggestions().observe(getViewLifecycleOwner(), result -> {
            if (result != null && adapter != null) {
                adapter.updateSuggestions(result.getSuggestions(), result.getPreparedHeaders());
            }
        });
        viewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (listener != null) {
                listener.onSuggestLoadingChanged(this, loading != null && loading);
            }
        });
    }

    /**
     * Requests suggestions for the typed text; empty text shows the suggestions without a query.
     */
    public void setQuery(@Nullable String query) {
        if (viewModel != null) {
            viewModel.onQueryChanged(query != null ? query : "");
        }
    }

    /**
     * Drops the suggestions of an earlier query.
     */
    public void clearSuggestions() {
        setQuery(null);
    }

    private void remember(Suggestion suggestion) {
        if (getContext() != null) {
            RecentSearches.create(requireContext()).saveSuggestion(suggestion);
        }
    }

    // region SuggestionAdapter.SuggestionListener

    @Override
    public void onSearch(@NonNull SearchSuggestion suggestion) {
        remember(suggestion);
        if (listener != null) {
            listener.onSearchSuggestionSelected(this, suggestion);
        }
    }

    @Override
    public void onCoordinate(@NonNull CoordinateSuggestion suggestion) {
        remember(suggestion);
        if (listener != null) {
            listener.onCoordinateSuggestionSelected(this, suggestion);
        }
    }

    @Override
    public void onOoi(@NonNull OoiSuggestion suggestion) {
        remember(suggestion);
        if (listener != null) {
            listener.onOoiSuggestionSelected(this, suggestion);
        }
    }

    @Override
    public void onLocation(@NonNull LocationSuggestion suggestion) {
        remember(suggestion);
        if (listener != null) {
            listener.onLocationSuggestionSelected(this, suggestion);
        }
    }

    @Override
    public void onEnterCoordinates(@NonNull EnterCoordinatesSuggestion suggestion) {
        // Not a search of its own, so it is not stored as a recent one.
        if (listener != null) {
            listener.onEnterCoordinatesSuggestionSelected(this, suggestion);
        }
    }

    // endregion
}
