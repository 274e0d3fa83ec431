/*
 * Hosts a search field fragment and a suggestion list fragment as children and connects them:
 * typed text becomes the suggestion query, and a picked suggestion collapses the search and goes
 * to the delegate listener. On first creation both children are built from the arguments bundle
 * and added under fixed tags. When the fragment is re-created, they are looked up by those tags
 * instead. Entering coordinates depends on the signed-in user: no user leads to login, a pro
 * membership opens coordinate entry, and any other user sees a paywall dialog.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.annotation.NonNull;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;

import app.ui.binding.LayoutHolder;
import app.coordinates.CoordinatesPaywall;
import app.extensions.FragmentTransactionKt;
import positioning.LocationProvider;
import app.menu.OoiNavigator;
import app.search.SearchFragment;
import app.search.SuggestFragment;
import app.ui.MembershipGates;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * Fragment combining a {@link SearchFragment} and a {@link SuggestFragment} to pick a region.<br><br>
 * <p>
 * Suggestions picked by the user, which can range from regions to OOIs, are passed to the {@link RegionPickerListener}.
 */
public class RegionPickerFragment extends ToolbarFragment implements
		SearchFragment.Listener, SuggestFragment.Listener, Toolbar.OnMenuItemClickListener {

	/**
	 * Bundle keys written by newInstanceWithOptions and read back in onCreateView; renaming one
	 * side alone makes the reader fall back to its default.
	 */
	private static final String EXTRA_BASE_QUERY = "base_query";
	private static final String EXTRA_SEARCH_HINT = "hint";
	private static final String EXTRA_DISABLE_SUGGESTIONS = "only_show_type_ahead_suggestions";
	private static final String EXTRA_USER_SUGGESTION = "show_user_location_suggestion";

	public interface RegionPickerListener {
		/**
		 * Callback when user selects a location suggestion.
		 *
		 * @param regionPickerFragment The caller fragment
		 * @param snippet              Selected suggestion
		 */
		void onLocationSelected(@NonNull RegionPickerFragment regionPickerFragment, @NonNull LocationSuggestion snippet);

		/**
		 * Callback when user selects a coordinate suggestion.
		 *
		 * @param regionPickerFragment The caller fragment
		 * @param snippet              Selected suggestion
		 */
		void onCoordinateSelected(@NonNull RegionPickerFragment regionPickerFragment, @NonNull CoordinateSuggestion snippet);

		/**
		 * Callback when user selects an ooi suggestion.
		 *
		 * @param regionPickerFragment The caller fragment
		 * @param snippet              Selected suggestion
		 */
		void onOoiSelected(@NonNull RegionPickerFragment regionPickerFragment, @NonNull OoiSuggestion snippet);
	}

	/**
	 * Receives picked location, coordinate and OOI suggestions; each selection callback checks it
	 * for null, so a pick without a listener only collapses the search.
	 */
	@BaseFragment.Delegate
	public RegionPickerListener listener;

	/**
	 * Set in onCreateView, either freshly created or looked up by tag; the callbacks below use
	 * them without null checks, so onCreateView must have run first.
	 */
	private SearchFragment searchFragment;
	private SuggestFragment suggestFragment;

	/**
	 * Shortcut for newInstanceWithOptions with the user location suggestion turned off.
	 */
	public static RegionPickerFragment newInstance(@NonNull SuggestQuery baseQuery,
			@NonNull String hint,
			boolean disable) {
		return newInstanceWithOptions(baseQuery, hint, disable, false);
	}

	/**
	 * Creates a new RegionPickerFragment started with the given SuggestQuery.<br><br>
	 * <p>
	 * Handle the picked suggestion via the implemented RegionPickerListener callback
	 *
	 * @param baseQuery         Query for autosuggestion
	 * @param hint              Hint displayed in search field
	 * @param disable           Whether only type-ahead suggestions are shown
	 * @param userSuggestion    Whether user location suggestion is enabled or not
	 */
	public static RegionPickerFragment newInstanceWithOptions(@NonNull SuggestQuery baseQuery,
			@NonNull String hint,
			boolean disable,
			boolean userSuggestion) {
		// Values go into the arguments bundle rather than fields so the framework hands them back
		// when it re-creates the fragment.
		final Bundle args = new Bundle();
		BundleUtils.put(args, EXTRA_BASE_QUERY, baseQuery);
		args.putString(EXTRA_SEARCH_HINT, hint);
		args.putBoolean(EXTRA_DISABLE_SUGGESTIONS, disable);
		args.putBoolean(EXTRA_USER_SUGGESTION, userSuggestion);

		final RegionPickerFragment regionPickerFragment = new RegionPickerFragment();
		regionPickerFragment.setArguments(args);

		return regionPickerFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_region_picker_module, inflater, container);
		// Looking up by tag first keeps existing children after re-creation, so a second pair is
		// not added on top.
		searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag("search_fragment");
		// A new pair is built only when no search fragment exists, arguments are present and a
		// transaction can run now; in any other case the suggest fragment is fetched by its tag.
		if (searchFragment == null && getArguments() != null && FragmentTransactionKt.canExecuteTransaction(this)) {
			SuggestQuery baseQuery = BundleUtils.getSuggestQuery(getArguments(), EXTRA_BASE_QUERY);
			// Without a stored query, the picker falls back to a query limited to REGION
			// suggestions.
			if (baseQuery == null) {
				baseQuery = SuggestQuery.builder().type(Suggestion.Type.REGION).build();
			}

			// The hint falls back to the shared search placeholder string when the bundle has
			// none.
			searchFragment = SearchFragment.newInstance(getArguments().getString(EXTRA_SEARCH_HINT, getString(com.zendelix.navigation.R.string.search_placeholder)),
					null, !isBottomBarItem(), false, false);
			suggestFragment = SuggestFragment.newInstance(baseQuery, false,
					getArguments().getBoolean(EXTRA_DISABLE_SUGGESTIONS, false),
					getArguments().getBoolean(EXTRA_USER_SUGGESTION, false));
			// Both children go in one transaction, with the search field in the app bar container
			// and the list in the main container, tagged so the lookups above find them later.
			getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_container_app_bar, searchFragment, "search_fragment")
					.replace(R.id.fragment_container, suggestFragment, "suggest_fragment")
					.commit();
		} else {
			suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
		}

		final View view = layoutHolder.getView();
		markInsetsHandled(view);
		return view;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return OoiNavigator.handleMenuItem(this, item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// openSearch is called on every start, not only the first, so the field is open again
		// after returning to this screen.
		searchFragment.openSearch();
	}

	@Override
	public void onLocationSuggestionSelected(SuggestFragment suggestFragment, LocationSuggestion suggestion) {
		searchFragment.collapseSearch();

		if (listener != null) {
			listener.onLocationSelected(this, suggestion);
		}
	}

	@Override
	public void onEnterCoordinatesSuggestionSelected(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion) {
		// The decision runs inside the user observer and acts on the user value delivered there;
		// every path of the lambda returns null.
		MembershipGates.observeUser(fragment, user -> {
			hideKeyboard();
			// With no signed-in user, the search collapses and the login screen opens instead of
			// coordinate entry.
			if (user == null) {
				searchFragment.collapseSearch();
				OoiNavigator.showLogin(fragment);
				return null;
			}
			// Only a user whose membership exists and reports pro gets the coordinate entry
			// screen, seeded with the last known location; anyone else gets the paywall, added
			// only if not already showing.
			if (user.getMembership() != null && user.getMembership().isProUser()) {
				searchFragment.collapseSearch();
				getDelegate().pushFragment(CoordinatesEntryFragment.newInstance(CoordinatesEntryFragment.ActionType.TOUR_PLANNER_SEGMENT,
						LocationProvider.getLastLocation(requireContext())), null);
			} else {
				showDialogIfAbsent(CoordinatesPaywall.create(), null);
			}
			return null;
		});
	}

	@Override
	public void onSearchSuggestionSelected(SuggestFragment suggestFragment, SearchSuggestion suggestion) {
		// A text suggestion does not end the pick or reach the listener; it only fills the search
		// field with its title.
		searchFragment.setQueryText(suggestion.getTitle());
	}

	@Override
	public void onOoiSuggestionSelected(SuggestFragment suggestFragment, OoiSuggestion suggestion) {
		searchFragment.collapseSearch();
		if (listener != null) {
			listener.onOoiSelected(this, suggestion);
		}
	}

	@Override
	public void onSearchAction(SearchFragment searchFragment, SearchFragment.SearchAction action) {
		// Only CLOSE and MENU refresh the toolbar; every other action is ignored here.
		switch (action) {
			case CLOSE:
			case MENU:
				onToolbarUpdate();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCoordinateSuggestionSelected(SuggestFragment suggestFragment, CoordinateSuggestion suggestion) {
		searchFragment.collapseSearch();

		if (listener != null) {
			listener.onCoordinateSelected(this, suggestion);
		}
	}

	@Override
	public void onQueryTextChanged(SearchFragment searchFragment, String text) {
		// Every text change is forwarded unchanged as the new suggestion query.
		suggestFragment.setQuery(text);
	}

	@Override
	public void onSuggestLoadingChanged(SuggestFragment suggestFragment, boolean visible) {
		// The busy indicator shows only while suggestions load and the suggest fragment is not
		// hidden, so a hidden list never leaves the search field busy.
		searchFragment.setBusy(visible && !suggestFragment.isHidden());
	}
}
