package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.BaseFragment;

import app.extensions.FragmentTransactionChecksKt;
import app.search.SearchFragment;
import app.search.SuggestFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * A search screen for picking one suggestion: a {@link SearchFragment} bar over a
 * {@link SuggestFragment} list limited to the given query (e.g. only regions). A picked location,
 * coordinate or OOI goes to the {@link SuggestionListener}, usually the parent fragment, which
 * also decides when the screen closes.
 */
public class SuggestionSearchFragment extends BaseFragment
        implements SearchFragment.Listener, SuggestFragment.Listener {

    private static final String EXTRA_QUERY = "suggest_query";
    private static final String EXTRA_HINT = "hint";
    private static final String EXTRA_BACK_BUTTON_VISIBLE = "back_button_visible";

    private static final String SEARCH_TAG = "suggestion_search_bar";
    private static final String SUGGEST_TAG = "suggestion_search_list";

    public interface SuggestionListener {
        void onLocationSelected(SuggestionSearchFragment fragment, LocationSuggestion location);

        void onCoordinateSelected(SuggestionSearchFragment fragment, CoordinateSuggestion coordinateSuggestion);

        void onOoiSelected(SuggestionSearchFragment fragment, OoiSuggestion ooi);
    }

    @BaseFragment.Delegate
    public SuggestionListener listener;

    private SearchFragment searchFragment;
    private SuggestFragment suggestFragment;

    /**
     * @param query             types (and location) of the suggestions offered
     * @param hint              hint of the empty search field
     * @param backButtonVisible whether the bar shows a back arrow that leaves this screen
     */
    public static SuggestionSearchFragment newInstance(@Nullable SuggestQuery query, @Nullable String hint,
                                                       boolean backButtonVisible) {
        Bundle args = new Bundle();
        if (query != null) {
            BundleUtils.put(args, EXTRA_QUERY, query);
        }
        args.putString(EXTRA_HINT, hint);
        args.putBoolean(EXTRA_BACK_BUTTON_VISIBLE, backButtonVisible);

        SuggestionSearchFragment fragment = new SuggestionSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suggestion_search, container, false);

        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag(SEARCH_TAG);
        suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag(SUGGEST_TAG);
        if ((searchFragment == null || suggestFragment == null)
                && FragmentTransactionChecksKt.canExecuteTransaction(this)) {
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            SuggestQuery query = BundleUtils.getSuggestQuery(args, EXTRA_QUERY);
            // Only the typed text and the matching suggestions: recent searches may be of any type.
            searchFragment = SearchFragment.newInstance(args.getString(EXTRA_HINT), null,
                    args.getBoolean(EXTRA_BACK_BUTTON_VISIBLE, false), false, false);
            suggestFragment = SuggestFragment.newInstance(query, false, true, false);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.suggestion_search_bar, searchFragment, SEARCH_TAG)
                    .replace(R.id.suggestion_search_list, suggestFragment, SUGGEST_TAG)
                    .commit();
        }
        return view;
    }

    // region SearchFragment.Listener

    @Override
    public void onSearchAction(SearchFragment fragment, SearchFragment.SearchAction action) {
        // The navigation button of a closed search leaves the screen.
        if (action == SearchFragment.SearchAction.MENU && isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onQueryTextChanged(SearchFragment fragment, String text) {
        if (suggestFragment != null) {
            suggestFragment.setQuery(text);
        }
    }

    // endregion

    // region SuggestFragment.Listener

    @Override
    public void onSuggestLoadingChanged(SuggestFragment fragment, boolean isLoading) {
        if (searchFragment != null) {
            searchFragment.setBusy(isLoading);
        }
    }

    @Override
    public void onSearchSuggestionSelected(SuggestFragment fragment, SearchSuggestion suggestion) {
        // A free text search picks nothing: the list already shows what matches the text.
    }

    @Override
    public void onCoordinateSuggestionSelected(SuggestFragment fragment, CoordinateSuggestion suggestion) {
        if (listener != null) {
            listener.onCoordinateSelected(this, suggestion);
        }
    }

    @Override
    public void onLocationSuggestionSelected(SuggestFragment fragment, LocationSuggestion suggestion) {
        if (listener != null) {
            listener.onLocationSelected(this, suggestion);
        }
    }

    @Override
    public void onEnterCoordinatesSuggestionSelected(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion) {
        // Typing in coordinates is not offered here.
    }

    @Override
    public void onOoiSuggestionSelected(SuggestFragment fragment, OoiSuggestion suggestion) {
        if (listener != null) {
            listener.onOoiSelected(this, suggestion);
        }
    }

    // endregion
}
