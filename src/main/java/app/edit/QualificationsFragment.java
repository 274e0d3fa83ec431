/*
 * Lets the user pick outdoor qualifications from a three-level tree of countries, groups and
 * categories, shown in a child TreePickerFragment. onActivityCreated starts the load through
 * LoaderLauncher, and onResult stores the countries and fills the tree. Categories whose IDs are
 * in the preselected set start out checked. Each check change collects the picker's selected IDs
 * and maps them back to category qualifications for the delegate listener. onCreateView must run
 * first, because it binds the loading view, reads the preselected IDs and attaches the picker that
 * onResult and onItemChecked use.
 */
package app.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.navigation.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationGroup;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.binding.LayoutHolder;
import loader.LoaderLauncher;
import app.extensions.FragmentTransactionKt;

public class QualificationsFragment extends ToolbarFragment implements ResultListener<List<OutdoorQualificationCountry>>, TreePickerFragment.TreePickerListener
{
	public interface OnQualificationsSelectedListener
	{
		/**
		 * Called when outdoor qualifications are selected
		 */
		void onQualificationsSelected(@NonNull List<OutdoorQualification> outdoorQualifications);
	}

	/**
	 * May be null; onItemChecked builds the selection only when it is set.
	 */
	@BaseFragment.Delegate
	public OnQualificationsSelectedListener listener;

	public LoadingStateView loadingState;

	public TreePickerFragment treePicker;

	/**
	 * Set by onResult. getSelectedQualifications walks it, so a successful load must come first.
	 */
	public List<OutdoorQualificationCountry> countries;
	/**
	 * Filled in onCreateView from the "preselected_items" argument, and left empty when that
	 * argument is absent.
	 */
	public Set<String> preselectedIds;

	/**
	 * A null or empty set stores no array, which onCreateView reads back as an empty set. Example:
	 * {"q1", "q2"} is stored as a two-element array.
	 */
	public static QualificationsFragment newInstance(@Nullable Set<String> preselectedIds)
	{
		Bundle args = new Bundle();
		args.putInt("module_title_id", R.string.qualifications);
		if (preselectedIds != null && !preselectedIds.isEmpty())
		{
			args.putStringArray("preselected_items", preselectedIds.toArray(new String[preselectedIds.size()]));
		}

		QualificationsFragment fragment = new QualificationsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so loadingState exists for the BUSY state set in
		// loadQualifications.
		loadQualifications();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		LayoutHolder layoutHolder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_container_module, inflater, container);
		Toolbar toolbar = (Toolbar) layoutHolder.findView(R.id.toolbar);
		setupToolbar(toolbar, false);

		loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);

		// Extract preselected IDs from arguments
		String[] ids = getArguments() != null ? getArguments().getStringArray("preselected_items") : null;
		preselectedIds = ids != null ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>();

		// Add TreePickerFragment
		treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
		// Reuses a picker already registered under the tag and creates one only when none is
		// found. commitNow attaches it at once, so it is in place before onResult calls setItems.
		if (treePicker == null && FragmentTransactionKt.canExecuteTransaction(this))
		{
			treePicker = TreePickerFragment.newInstance();
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, treePicker, "tree_picker_fragment")
					.commitNow();
		}

		View view = layoutHolder.getView();
		markInsetsHandled(view);
		return view;
	}

	@Override
	public void onResult(@Nullable List<OutdoorQualificationCountry> outdoorQualificationCountryList)
	{
		if (outdoorQualificationCountryList != null)
		{
			loadingState.setState(LoadingStateView.State.IDLE);

			countries = outdoorQualificationCountryList;

			// Build TreeItems and hand them over
			List<TreePickerFragment.TreeItem> treeItems = buildTreeItems(outdoorQualificationCountryList, preselectedIds);
			// treePicker stays null when no tagged picker existed and the transaction was not
			// allowed; the items are then not shown.
			if (treePicker != null)
			{
				treePicker.setItems(treeItems);
			}
		}
		else if (getContext() != null)
		{
			// A null list counts as a failure. The error state is set only while a context is
			// available, since the message is read from it.
			loadingState.setState(LoadingStateView.State.ERRONEOUS);
			loadingState.setMessage(getContext().getString(R.string.action_try_reload));
			loadingState.setOnReloadClickListener((View.OnClickListener) view -> onReloadClick(view));
		}
	}

	@Override
	public void onItemChecked(@NonNull TreePickerFragment.TreeItem item, boolean checked, @NonNull List<TreePickerFragment.TreeItem> path)
	{
		// Rebuilding from getSelectedItems, rather than using item and checked, hands the listener
		// the full current selection each time.
		if (listener != null)
		{
			// Only IDs equal to a category ID produce a qualification in
			// getSelectedQualifications; country and group items carry their titles as IDs.
			Set<String> ids = new HashSet<>();
			for (TreePickerFragment.TreeItem checkedItem : treePicker.getSelectedItems())
			{
				ids.add(checkedItem.getId());
			}

			listener.onQualificationsSelected(getSelectedQualifications(ids));
		}
	}

	/**
	 * Mirrors the nesting country → group → category. Only category items get their real ID and a
	 * selected flag from preselectedIds; group and country items use their title as ID. Example:
	 * one country with two groups of three categories each gives one top item, two children and
	 * six leaves.
	 */
	public static List<TreePickerFragment.TreeItem> buildTreeItems(List<OutdoorQualificationCountry> countries, Set<String> preselectedIds)
	{
		List<TreePickerFragment.TreeItem> countryItems = new ArrayList<>();
		for (OutdoorQualificationCountry country : countries)
		{
			List<TreePickerFragment.TreeItem> groupItems = new ArrayList<>();
			for (OutdoorQualificationGroup group : country.getSubTypes())
			{
				List<TreePickerFragment.TreeItem> categoryItems = new ArrayList<>();
				for (PlatformDataObject category : group.getSubTypes())
				{
					TreePickerFragment.TreeItem categoryItem = new TreePickerFragment.TreeItem(category.getTitle(), category.getId(), null, -1, null);
					categoryItem.setSelected(preselectedIds.contains(category.getId()));
					categoryItems.add(categoryItem);
				}
				groupItems.add(new TreePickerFragment.TreeItem(group.getTitle(), group.getTitle(), null, -1, categoryItems));
			}
			countryItems.add(new TreePickerFragment.TreeItem(country.getTitle(), country.getTitle(), null, -1, groupItems));
		}

		return countryItems;
	}

	// Returns a list of selected `OutdoorQualification`s
	public final List<OutdoorQualification> getSelectedQualifications(Set<String> ids)
	{
		// Walks the same nesting as buildTreeItems, so results follow tree order, not the order of
		// ids. A category ID found in several groups is added once per occurrence.
		List<OutdoorQualification> qualifications = new ArrayList<>();
		for (OutdoorQualificationCountry country : countries)
		{
			for (OutdoorQualificationGroup group : country.getSubTypes())
			{
				for (PlatformDataObject category : group.getSubTypes())
				{
					if (ids.contains(category.getId()))
					{
						qualifications.add(OutdoorQualification.builder().title(category.getTitle()).id(category.getId()).build());
					}
				}
			}
		}
		return qualifications;
	}

	public final void onReloadClick(View view)
	{
		// Clears the tree before reloading, so items from the previous load are not left visible.
		treePicker.clearItems();
		LoaderLauncher.loadQualificationsWithRestart(this, getArguments(), true, this);
	}

	public final void loadQualifications()
	{
		// This fragment is the ResultListener, so the loaded countries come back to onResult.
		loadingState.setState(LoadingStateView.State.BUSY);
		LoaderLauncher.loadQualifications(this, getArguments(), this);
	}
}
