/*
 * Collects options in a Bundle through the Builder, which the fragment reads back with a default
 * at each read site. Creating the view sets up the toolbar, the search field and the assume
 * button, and adds a child TreePickerFragment under a fixed tag, or reuses the one restored under
 * that tag. onViewCreated starts a CategoryTreeLiveData, and each tree it delivers is turned into
 * nested picker items marked by preselected ids or titles while categoriesById is refilled. On
 * confirm the tags of the picked items are looked up in that map, the picker pops itself and the
 * listener gets the categories.
 */
package app.picker;

import android.app.Application;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.TreePickerFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.livedata.CategoryTreeLiveData;
import app.snippet.SimpleTextWatcher;
import app.ui.binding.LayoutHolder;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import app.extensions.FragmentTransactionChecksKt;

/**
 * Picks categories from the category tree of a {@link CategoryTreeLiveData.TreeSource}. The parent fragment (or
 * the activity) hears of the choice through {@link CategoryPickerListener}: in single select with auto close as
 * soon as a category is tapped, otherwise when the assume button is pressed. Created with {@link #builder()}.
 */
public class CategoryPickerFragment extends ToolbarFragment implements TreePickerFragment.TreePickerListener {

    /**
     * Written by the Builder and read through arg() and stringList(); an option that was never set
     * takes the default given where it is read.
     */
    private static final String ARG_TREE_SOURCE = "tree_source";
    private static final String ARG_TITLE = "title";
    private static final String ARG_PRESELECTED_IDS = "preselected_ids";
    private static final String ARG_PRESELECTED_TITLES = "preselected_titles";
    private static final String ARG_SEARCH_ENABLED = "search_enabled";
    private static final String ARG_SELECTABLE = "selectable";
    private static final String ARG_AUTO_CLOSE = "auto_close";
    private static final String ARG_SINGLE_SELECT = "single_select";
    private static final String ARG_NAVIGATE_UP = "navigate_up";
    private static final String ARG_SHOW_ASSUME_BUTTON = "show_assume_button";
    private static final String ARG_ALLOW_PARENT_SELECTION = "allow_parent_selection";

    /**
     * Lets onCreateView find the child picker that the fragment manager restored after recreation,
     * instead of adding a second one.
     */
    private static final String TREE_PICKER_TAG = "category_tree_picker_fragment";

    /** Told of the categories picked. */
    public interface CategoryPickerListener {
        void onCategoriesSelected(List<CategoryTree> selectedCategories);
    }

    /**
     * Stays null when the child transaction cannot run; every use checks for null, so tree loads,
     * filtering and confirming then do nothing with it.
     */
    @Nullable
    private TreePickerFragment treePicker;

    @Nullable
    private CategoryTreeLiveData treeLiveData;

    /** The categories of the loaded tree by id, to map the picked tree items back. */
    private final Map<String, CategoryTree> categoriesById = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    /** Whether the picker closes as soon as a category is picked in single select. */
    public boolean isAutoClose() {
        // False unless set, so a single select list keeps the assume button by default.
        return arg(ARG_AUTO_CLOSE, false);
    }

    public boolean isSingleSelect() {
        // True unless set through the Builder.
        return arg(ARG_SINGLE_SELECT, true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_category_picker, inflater, container);
        Toolbar toolbar = (Toolbar) holder.findView(R.id.toolbar);
        setupToolbar(toolbar);
        Bundle args = getArguments();
        // The title is only replaced when one was given; otherwise the toolbar keeps whatever
        // setupToolbar put there.
        if (args != null && args.getString(ARG_TITLE) != null) {
            setTitle(args.getString(ARG_TITLE));
        }
        // Without navigate up the picker is the first screen of its host and offers no way back.
        if (toolbar != null && !arg(ARG_NAVIGATE_UP, true)) {
            toolbar.setNavigationIcon(null);
        }

        EditText search = holder.findEditText(R.id.category_picker_search);
        if (search != null) {
            // The watcher is attached even when the field is hidden, and the filter text goes to
            // the child picker only once the delayed callback fires.
            search.setVisibility(arg(ARG_SEARCH_ENABLED, false) ? View.VISIBLE : View.GONE);
            search.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChangedDelayed(@NonNull Editable text) {
                    if (treePicker != null) {
                        treePicker.filter(text.toString());
                    }
                }
            });
        }

        // Multi select always needs the button to take the choice; single select only without auto close.
        Button assumeButton = (Button) holder.findView(R.id.category_picker_assume);
        // For example, with no explicit flag, single select and auto close the button is hidden,
        // while the same options with auto close off show it.
        boolean showAssume = arg(ARG_SHOW_ASSUME_BUTTON, false) || !isSingleSelect() || !isAutoClose();
        if (assumeButton != null) {
            // A list that is not selectable never shows the button, whatever showAssume says.
            assumeButton.setVisibility(showAssume && arg(ARG_SELECTABLE, true) ? View.VISIBLE : View.GONE);
            assumeButton.setOnClickListener(v -> onConfirm());
        }

        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag(TREE_PICKER_TAG);
        // When no restored picker exists and no transaction can run, treePicker stays null and
        // later tree loads return early.
        if (treePicker == null && FragmentTransactionChecksKt.canExecuteTransaction(this)) {
            treePicker = TreePickerFragment.newInstance(isSingleSelect(), showAssume, false, false, isAutoClose());
            // commit() runs later, but treePicker already refers to the new instance, so a tree
            // arriving before the child is attached is still handed to it.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, treePicker, TREE_PICKER_TAG)
                    .commit();
        }

        View view = holder.getView();
        markInsetsHandled(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CategoryTreeLiveData.TreeSource source = null;
        Bundle args = getArguments();
        // No stored source leaves source null; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        if (args != null && args.getString(ARG_TREE_SOURCE) != null) {
            source = CategoryTreeLiveData.TreeSource.valueOf(args.getString(ARG_TREE_SOURCE));
        }
        Application application = requireActivity().getApplication();
        // A new live data is made each time the view is created and observed with the view's
        // lifecycle, so its updates stop with the view.
        treeLiveData = new CategoryTreeLiveData(application, source, true);
        treeLiveData.start();
        treeLiveData.observe(getViewLifecycleOwner(), this::onTreeLoaded);
    }

    private void onTreeLoaded(@Nullable CategoryTree tree) {
        // Cleared first so that tags from an earlier tree never map to stale categories; the map
        // stays empty when there is no picker or no tree.
        categoriesById.clear();
        if (treePicker == null) {
            return;
        }
        // A missing tree or category list empties the picker rather than keeping old items.
        if (tree == null || tree.getCategories() == null) {
            treePicker.clearItems();
            return;
        }
        // Built anew from the arguments on each load; stringList never returns null, so the sets
        // can always be made.
        Set<String> preselectedIds = new HashSet<>(stringList(ARG_PRESELECTED_IDS));
        Set<String> preselectedTitles = new HashSet<>(stringList(ARG_PRESELECTED_TITLES));
        treePicker.setItems(toTreeItems(tree.getCategories(), preselectedIds, preselectedTitles));
    }

    private List<TreePickerFragment.TreePickerItem> toTreeItems(List<CategoryTree> categories, Set<String> preselectedIds,
                                                                Set<String> preselectedTitles) {
        List<TreePickerFragment.TreePickerItem> items = new ArrayList<>();
        for (CategoryTree category : categories) {
            if (category == null) {
                continue;
            }
            // The recursion adds every level to the map, so a deeply nested pick maps back too; a
            // repeated id keeps the category seen last.
            categoriesById.put(category.getId(), category);
            // A category without a sublist gets null children rather than an empty list.
            List<TreePickerFragment.TreePickerItem> children = category.getCategories() != null
                    ? toTreeItems(category.getCategories(), preselectedIds, preselectedTitles) : null;
            TreePickerFragment.TreePickerItem item =
                    new TreePickerFragment.TreePickerItem(category.getTitle(), category.getId(), null, 0, children);
            // Either match is enough: a preselected title "Huts" marks every category with that
            // title at any depth, even one whose id was not given.
            item.setSelected(preselectedIds.contains(category.getId()) || preselectedTitles.contains(category.getTitle()));
            items.add(item);
        }
        return items;
    }

    /** Hands the picked categories to the listener and closes the picker. */
    @Override
    public void onConfirm() {
        List<CategoryTree> selected = new ArrayList<>();
        if (treePicker != null) {
            // Parents may be picked unless the Builder turned this off.
            boolean allowParents = arg(ARG_ALLOW_PARENT_SELECTION, true);
            for (TreePickerFragment.TreeItem item : treePicker.getSelectedItems()) {
                CategoryTree category = categoriesById.get(item.getTag());
                // Tags missing from the map are dropped. With parents not allowed, only items
                // without children count.
                if (category != null && (allowParents || item.getChildren().isEmpty())) {
                    selected.add(category);
                }
            }
        }
        // The pop is queued before the listener hears of the choice, so a screen the listener opens at once stays.
        if (FragmentTransactionChecksKt.canExecuteTransaction(this) && isAdded()) {
            getParentFragmentManager().popBackStack();
        }
        // The listener is told even when the pop could not run or nothing was picked, and then it
        // gets an empty list.
        CategoryPickerListener listener = findListener();
        if (listener != null) {
            listener.onCategoriesSelected(selected);
        }
    }

    @Nullable
    private CategoryPickerListener findListener() {
        // A parent fragment that implements the listener wins over the activity.
        Fragment parent = getParentFragment();
        if (parent instanceof CategoryPickerListener) {
            return (CategoryPickerListener) parent;
        }
        return getActivity() instanceof CategoryPickerListener ? (CategoryPickerListener) getActivity() : null;
    }

    private boolean arg(String key, boolean defaultValue) {
        Bundle args = getArguments();
        // Without arguments every option takes its read-site default.
        return args != null ? args.getBoolean(key, defaultValue) : defaultValue;
    }

    private List<String> stringList(String key) {
        Bundle args = getArguments();
        ArrayList<String> list = args != null ? args.getStringArrayList(key) : null;
        // A missing list becomes an empty one, so callers need no null check.
        return list != null ? list : new ArrayList<>();
    }

    /** Collects the options of a {@link CategoryPickerFragment}. */
    public static class Builder {

        /**
         * Each setter writes into this bundle, and a later call for the same option replaces the
         * earlier value.
         */
        private final Bundle args = new Bundle();

        public Builder setTreeSource(@Nullable CategoryTreeLiveData.TreeSource treeSource) {
            // The enum is stored by name, and null removes any source so onViewCreated passes null
            // on.
            args.putString(ARG_TREE_SOURCE, treeSource != null ? treeSource.name() : null);
            return this;
        }

        public Builder setTitle(@Nullable String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        /** The ids of the categories shown as picked when the picker opens. */
        public Builder setPreselectedItems(@Nullable Collection<String> ids) {
            // A Bundle stores only ArrayList, so any collection is copied into one; null stores no
            // list, which reads back as empty.
            args.putStringArrayList(ARG_PRESELECTED_IDS, ids != null ? new ArrayList<>(ids) : null);
            return this;
        }

        /** The titles of the categories shown as picked when the picker opens. */
        public Builder setPreselectedTitles(@Nullable Collection<String> titles) {
            args.putStringArrayList(ARG_PRESELECTED_TITLES, titles != null ? new ArrayList<>(titles) : null);
            return this;
        }

        public Builder setSearchEnabled(boolean enabled) {
            args.putBoolean(ARG_SEARCH_ENABLED, enabled);
            return this;
        }

        /**
         * @param selectable whether categories can be picked at all
         * @param autoClose  whether a pick in single select closes the picker at once
         */
        public Builder setSelectionOptions(boolean selectable, boolean autoClose) {
            args.putBoolean(ARG_SELECTABLE, selectable);
            args.putBoolean(ARG_AUTO_CLOSE, autoClose);
            return this;
        }

        public Builder setSingleSelect(boolean singleSelect) {
            args.putBoolean(ARG_SINGLE_SELECT, singleSelect);
            return this;
        }

        /** Whether the toolbar offers the way back; off when the picker is the first screen of its host. */
        public Builder setNavigateUp(boolean navigateUp) {
            args.putBoolean(ARG_NAVIGATE_UP, navigateUp);
            return this;
        }

        public Builder setShowAssumeButton(boolean show) {
            args.putBoolean(ARG_SHOW_ASSUME_BUTTON, show);
            return this;
        }

        public Builder setAllowParentSelection(boolean allow) {
            args.putBoolean(ARG_ALLOW_PARENT_SELECTION, allow);
            return this;
        }

        public CategoryPickerFragment build() {
            CategoryPickerFragment fragment = new CategoryPickerFragment();
            // The bundle is copied, so later calls on the same Builder do not change a fragment
            // already built.
            fragment.setArguments(new Bundle(args));
            return fragment;
        }
    }
}
