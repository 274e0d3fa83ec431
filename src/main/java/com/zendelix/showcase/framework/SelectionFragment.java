/*
 * Hosts a tree picker for choosing items, optionally under a search toolbar whose queries filter
 * the tree. The factory methods pass options and items through fragment arguments. onCreateView
 * re-reads them and finds or adds the picker child fragment, and onActivityCreated then hands the
 * items to it. Selection changes from the picker are forwarded to the listener, if one is set.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.ui.binding.LayoutHolder;
import app.extensions.FragmentTransactionKt;

import com.zendelix.navigation.R;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements a fragment with an optional search field and tree list of items.
 */
public class SelectionFragment extends ToolbarFragment
    implements TreePickerFragment.TreePickerListener,
    SearchToolbar.SearchListener
{

    /**
     * Filled in onCreateView from the arguments; when it wraps the arguments array it is
     * fixed-size.
     */
    private List<TreePickerFragment.TreeItem> items;

    /**
     * These defaults are overwritten in onCreateView from the arguments, where a missing argument
     * also reads as false.
     */
    private boolean autoCloseOnSingleSelect = false;
    private boolean hideSingleSelectionRadioButton = false;
    private boolean searchEnabled = false;
    private boolean singleSelect = false;

    private SearchToolbar searchToolbar;
    private LoadingStateView loadingStateView;
    private TreePickerFragment treePicker;

    @BaseFragment.Delegate
    private SelectionListener listener;

    public static SelectionFragment newInstance(List<TreePickerFragment.TreeItem> items,
                                                boolean singleSelect,
                                                boolean searchEnabled) {
        // Defaults: no auto-close, radio button shown, and the built-in selection title.
        return newInstanceWithOptions(items, singleSelect, searchEnabled, false, false, null);
    }

    public static SelectionFragment newInstanceWithOptions(List<TreePickerFragment.TreeItem> items,
                                                           boolean singleSelect,
                                                           boolean searchEnabled,
                                                           boolean autoCloseOnSingleSelect,
                                                           boolean hideSingleSelectionRadioButton,
                                                           String moduleTitle) {

        Bundle args = new Bundle();

        // A null or empty title falls back to the selection string's resource id under a different
        // key; for example, moduleTitle "" stores only module_title_id.
        if (moduleTitle != null && !moduleTitle.isEmpty()) {
            args.putString("module_title", moduleTitle);
        }
        else {
            args.putInt("module_title_id", R.string.selection);
        }

        // Null or empty items store no items key, so onCreateView starts from an empty list.
        if (items != null && !items.isEmpty()) {
            args.putParcelableArray("items", items.toArray(new TreePickerFragment.TreeItem[0]));
        }

        args.putBoolean("search_enabled", searchEnabled);
        args.putBoolean("single_select", singleSelect);
        args.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
        args.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadioButton);

        SelectionFragment fragment = new SelectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, which has already filled items and may have left treePicker null.
        super.onActivityCreated(savedInstanceState);

        if (treePicker != null) {
            treePicker.setItems(items);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Read on every view creation; absent arguments make each flag false.
        autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false);
        hideSingleSelectionRadioButton = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);
        singleSelect = getArguments() != null && getArguments().getBoolean("single_select", false);
        searchEnabled = getArguments() != null && getArguments().getBoolean("search_enabled", false);

        LayoutHolder holder = null;

        // searchToolbar is assigned only here, so it stays null when search is disabled.
        if (searchEnabled) {
            holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_container_search_module, inflater, container);

            searchToolbar = (SearchToolbar) holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.search_view);
            searchToolbar.setListener(this);
            searchToolbar.setArrowOnly(true);
            searchToolbar.setHint(getResources().getString(com.zendelix.navigation.R.string.search));
        }
        else {
            holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_container_module, inflater, container);
        }

        setupToolbar((Toolbar) holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.toolbar), false);

        loadingStateView = (LoadingStateView) holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.loading_state);

        // a restored Bundle hands back a plain Parcelable[], so the elements are copied into a typed array
        Parcelable[] parcelables = getArguments() != null ? getArguments().getParcelableArray("items") : null;
        TreePickerFragment.TreeItem[] treeItems = (parcelables != null)
                ? Arrays.copyOf(parcelables, parcelables.length, TreePickerFragment.TreeItem[].class) : null;
        // Arrays.asList returns a fixed-size view over the array; only the no-items case gets a
        // growable ArrayList.
        items = (treeItems != null) ? Arrays.asList(treeItems) : new ArrayList<>();

        // The picker is looked up by tag first, so a child restored after recreation is reused
        // instead of a second one being added to the same container.
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        if (treePicker == null) {
            // If canExecuteTransaction refuses, no picker is added, treePicker stays null, and
            // onActivityCreated does not pass the items on.
            if (FragmentTransactionKt.canExecuteTransaction(this)) {
                treePicker = TreePickerFragment.newInstance(singleSelect, false, hideSingleSelectionRadioButton);

                // commit runs asynchronously, but the instance is already held in treePicker, so
                // onActivityCreated can give it the items directly.
                getChildFragmentManager()
                    .beginTransaction()
                    .replace(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container, treePicker, "tree_picker_fragment")
                    .commit();
            }
        }

        View result = holder.getView();
        markInsetsHandled(result);
        return result;
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // Returns false for every menu item, handling none here.
        return false;
    }

    @Override
    public void onSearchOpened() {
        // only if search is enabled

    }

    @Override
    public void onSearchClosed() {
        // only if search is enabled

    }

    @Override
    public void onSearchQueryChanged(String query) {
        // only if search is enabled

        if (treePicker != null) {
            // Query changes and submissions filter the same way; the null check covers a picker
            // that was never added.
            treePicker.filter(query);
        }
    }

    @Override
    public void onSearchQuerySubmitted(String query) {
        // only if search is enabled

        if (treePicker != null) {
            treePicker.filter(query);
        }
    }

    @Override
    public void onSearchCleared() {
        // only if search is enabled

    }

    public void onSearchEmptyStateChanged(final boolean isEmpty) {
        // only if search is enabled

    }

    @Override
    public void onToolbarUpdateRequested() {
        onToolbarUpdate();
    }

    @Override
    public void onTreeItemSelectionChanged(TreePickerFragment.TreeItem treeItem, final boolean isSelected,
                   final List<TreePickerFragment.TreeItem> selectedItems) {
        if (listener != null) {
            // With single selection and auto-close both on, the toolbar is refreshed before the
            // listener hears of the change; with no listener, neither happens.
            if (singleSelect && autoCloseOnSingleSelect) {
                onToolbarUpdate();
            }

            listener.onSelectionChanged(this, treeItem, isSelected, selectedItems);
        }
    }

    /**
     * Receives this fragment, the item that changed, its new state and the full current selection.
     */
    public interface SelectionListener {

        void onSelectionChanged(SelectionFragment selectionFragment,
                                TreePickerFragment.TreeItem treeItem,
                                final boolean isSelected, List<TreePickerFragment.TreeItem> selectedItems);
    }
}
