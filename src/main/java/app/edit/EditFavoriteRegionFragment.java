/*
 * Shows a list of favorite regions and lets the user add or remove them, keeping the current
 * region ID list in the fragment arguments under "ooi_id_list". Each change to that list starts a
 * new detail load through the view model, and the result arrives in onChanged. onChanged rebuilds
 * the row views and reports the full detail list to the delegate listener. Adding goes through a
 * region picker shown in a child container, whose onOoiSelected adds the chosen ID and pops the
 * picker, while tapping a row removes that region.
 */
package app.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.navigation.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.RegionPickerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.ui.binding.LayoutHolder;
import app.viewmodel.OoiDetailedListViewModel;
import app.extensions.FragmentTransactionKt;
import views.RegionItemView;

public class EditFavoriteRegionFragment extends ToolbarFragment
		implements Observer<List<OoiDetailed>>, RegionPickerFragment.RegionPickerListener
{
	/**
	 * Receives the complete detail list after every successful load, including the first load of
	 * the initial IDs, not only after user edits.
	 */
	public interface OnFavoriteRegionsChangedListener
	{
		/**
		 * Called when favorite regions changed
		 */
		void onRegionsChanged(@Nullable EditFavoriteRegionFragment source, @NonNull List<OoiDetailed> regions);
	}

	/**
	 * May be null; onChanged checks it before calling.
	 */
	@BaseFragment.Delegate
	public OnFavoriteRegionsChangedListener regionsListener;

	/**
	 * Created in onCreate and scoped to this fragment, so it exists before onActivityCreated
	 * starts the first load.
	 */
	public OoiDetailedListViewModel viewModel;

	/**
	 * Bound in onCreateView; onChanged, onActivityCreated and onRetryClick all need the view to
	 * exist before they run.
	 */
	public LoadingStateView loadingState;

	/**
	 * Holds one RegionItemView per loaded region and is emptied before each rebuild or reload.
	 */
	public LinearLayout favoritesLayout;

	/**
	 * The IDs go into a string array under "ooi_id_list", which then serves as the live selection
	 * state that updateRegionSelection rewrites; the toolbar title resource goes under
	 * "module_title_id".
	 */
	public static EditFavoriteRegionFragment newInstance(@NonNull List<String> regionIds)
	{
		Bundle args = new Bundle();
		args.putInt("module_title_id", R.string.regions);
		args.putStringArray("ooi_id_list", regionIds.toArray(new String[]{}));

		EditFavoriteRegionFragment fragment = new EditFavoriteRegionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Marks the view busy before loading, so progress shows until onChanged sets IDLE or
		// ERRONEOUS.
		loadingState.setState(LoadingStateView.State.BUSY);
		String[] ooiIds = getArguments() != null ? getArguments().getStringArray("ooi_id_list") : null;
		// A missing argument or array falls back to an empty list, so the load still runs and
		// onChanged can settle the loading state.
		List<String> ooiIdList = ooiIds != null ? Arrays.asList(ooiIds) : new ArrayList<>();

		// This fragment is the Observer, so the loaded details are delivered to onChanged.
		viewModel.loadOoiDetails(ooiIdList).observe(getLifecycleOwner(), this);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(OoiDetailedListViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		LayoutHolder layoutHolder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_edit_favorite_region_module, inflater, container);
		Toolbar toolbar = (Toolbar) layoutHolder.findView(R.id.toolbar);
		setupToolbar(toolbar, false);

		FloatingActionButton fabAdd = (FloatingActionButton) layoutHolder.findView(R.id.fab_add);
		fabAdd.setOnClickListener(view -> onAddClick(view));

		loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);
		favoritesLayout = (LinearLayout) layoutHolder.findView(R.id.favorites_layout);

		View view = layoutHolder.getView();
		markInsetsHandled(view);
		return view;
	}

	@Override
	public void onChanged(@Nullable List<OoiDetailed> ooiDetailedList)
	{
		if (ooiDetailedList != null)
		{
			loadingState.setState(LoadingStateView.State.IDLE);

			// Show regions
			favoritesLayout.removeAllViews();
			// Rows are rebuilt from scratch in list order, and each row keeps its region ID so a
			// later tap removes exactly that ID via onRegionItemClick.
			for (OoiDetailed ooiDetailed : ooiDetailedList)
			{
				RegionItemView regionItemView = new RegionItemView(getContext());
				regionItemView.setTitle(ooiDetailed.getTitle());
				regionItemView.setSubtitle(ooiDetailed.getCategory().getTitle());
				// Every shown row is checked, since only selected favorites are listed.
				regionItemView.setCheckbox(true);
				regionItemView.setRegionId(ooiDetailed.getId());
				regionItemView.setOnClickListener(view -> onRegionItemClick(view));
				favoritesLayout.addView(regionItemView);
			}

			// The listener is called after each successful load with the whole list, so it sees
			// the full current selection rather than a change.
			if (regionsListener != null)
			{
				regionsListener.onRegionsChanged(this, ooiDetailedList);
			}
		}
		else
		{
			// A null list counts as a failed load, and the reload button then runs onRetryClick.
			loadingState.setState(LoadingStateView.State.ERRONEOUS);
			loadingState.setMessage(getContext().getString(R.string.action_try_reload));
			loadingState.setOnReloadClickListener((View.OnClickListener) view -> onRetryClick(view));
		}
	}

	@Override
	public void onLocationSelected(RegionPickerFragment fragment, LocationSuggestion location)
	{
		// Not needed
	}

	@Override
	public void onCoordinateSelected(RegionPickerFragment fragment, CoordinateSuggestion coordinateSuggestion)
	{
		// Not needed
	}

	@Override
	public void onOoiSelected(RegionPickerFragment fragment, OoiSuggestion ooi)
	{
		// Adds the picked OOI ID. If it is already present, the set size stays the same and
		// updateRegionSelection returns without reloading.
		updateRegionSelection(ooi.getId(), true);
		// The picker is popped only when canExecuteTransaction allows it; otherwise it stays on
		// the child back stack.
		if (FragmentTransactionKt.canExecuteTransaction(this)) {
			getChildFragmentManager().popBackStack();
		}
	}

	/**
	 * Builds the new ID set from the stored argument array and acts only when the set really
	 * changes. Example: stored [a, b] plus selecting c gives [a, b, c]; size 3 differs from 2, so
	 * the list reloads. Removing d leaves [a, b] at size 2, so nothing happens. LinkedHashSet
	 * keeps the stored order, appends new IDs at the end and collapses duplicates.
	 */
	public final void updateRegionSelection(@NonNull String id, boolean selected)
	{
		// Original ooi IDs
		String[] ooiIds = getArguments() != null ? getArguments().getStringArray("ooi_id_list") : null;
		List<String> ooiIdList = ooiIds != null ? Arrays.asList(ooiIds) : new ArrayList<>();

		// Check if something changed
		Set<String> originalSet = new LinkedHashSet<>(ooiIdList);
		Set<String> changedSet = new LinkedHashSet<>(originalSet);
		if (selected)
		{
			changedSet.add(id);
		}
		else
		{
			changedSet.remove(id);
		}
		// Comparing sizes is enough here, because a single add or remove changes the size by
		// exactly one or not at all.
		if (changedSet.size() == originalSet.size())
		{
			return;
		}

		// UI
		favoritesLayout.removeAllViews();

		// Update IDs
		List<String> changedList = new ArrayList<>(changedSet);
		// Writing the new array back makes it the starting point for the next call and for later
		// reads of "ooi_id_list".
		if (getArguments() != null)
		{
			getArguments().putStringArray("ooi_id_list", changedList.toArray(new String[0]));
		}

		// Load details of changed IDs. After data arrived #onChanged(List<OoiDetailed>) is called.
		viewModel.loadOoiDetails(changedList).observe(getLifecycleOwner(), this);
	}

	private void onRegionItemClick(View view)
	{
		RegionItemView regionItemView = (RegionItemView) view;
		// A tap always deselects: the row's ID is removed and the remaining regions are reloaded.
		updateRegionSelection(regionItemView.getRegionId(), false);
	}

	private void onAddClick(View view)
	{
		// The search is limited to suggestions of type REGION. This fragment implements
		// RegionPickerListener, and its onOoiSelected handles a chosen region.
		RegionPickerFragment suggestionSearchFragment = RegionPickerFragment.newInstance(SuggestQuery.builder()
						.type(Suggestion.Type.REGION)
						.build(),
				getString(R.string.region_search_placeholder), true);

		if (FragmentTransactionKt.canExecuteTransaction(this)) {
			// Added to the back stack so that popBackStack in onOoiSelected, or the back button,
			// returns to the list.
			getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_container_sub_module, suggestionSearchFragment)
					.addToBackStack(null)
					.commit();
		}
	}

	private void onRetryClick(View view)
	{
		// Switches back to busy before the refresh, replacing the error view until the observer
		// reports again.
		loadingState.setState(LoadingStateView.State.BUSY);
		viewModel.refresh();
	}
}
