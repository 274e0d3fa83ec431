/*
 * Renders a tree of items as one scrolling column of check boxes, or radio buttons in single
 * select, indented by depth. The tree and its selection state live in the items themselves, and
 * every change rebuilds all rows through render, which does nothing while no view exists. A click
 * updates the selection and redraws. It then tells the parent fragment, or else the hosting
 * context, if either implements TreePickerListener. The setup flags come from the arguments
 * bundle.
 */
package com.zendelix.showcase.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import display.DensityUtils;

/**
 * Shows a tree of items to pick from, as check boxes (or radio buttons in single select), indented by depth.
 * The parent fragment hears of each change through {@link TreePickerListener}; {@link #filter} shows only the
 * items whose title contains a text, with their parents.
 */
public class TreePickerFragment extends Fragment {

    /**
     * Keys of the arguments bundle; arg() reads a missing key or a missing bundle as false.
     */
    private static final String ARG_SINGLE_SELECT = "single_select";
    private static final String ARG_HIDE_RADIO = "hide_single_selection_radio_button";
    private static final String ARG_EXPAND_ALL = "expand_all";
    /**
     * Takes effect only in single select, and only when a click checks an item.
     */
    private static final String ARG_CONFIRM_ON_SELECT = "confirm_on_select";

    /** Told of the picker's changes; implement the methods that fit. */
    public interface TreePickerListener {
        /** An item was checked or unchecked; {@code path} runs from the root down to it. */
        default void onItemChecked(@NonNull TreeItem item, boolean checked, @NonNull List<TreeItem> path) {}

        /**
         * selectedItems is the whole tree's selection after the change, with parents before
         * children.
         */
        default void onTreeItemSelectionChanged(TreeItem item, boolean selected, List<TreeItem> selectedItems) {}

        /**
         * Called only when the clicked item is a TreePickerItem; selectedItems keeps just the
         * TreePickerItem entries of the selection.
         */
        default void onItemSelectionChanged(@NonNull TreePickerItem item, boolean selected, @NonNull List<TreePickerItem> selectedItems) {}

        /** In single select with confirmation on select, an item was picked and the choice is complete. */
        default void onConfirm() {}

        default void onToolbarUpdateRequested() {}
    }

    /** One entry of the tree: a title, a tag (its id), an optional icon and its children. */
    public static class TreeItem implements Parcelable {
        private final String title;
        /**
         * The tag doubles as the id, and getId returns it.
         */
        private final String tag;
        @Nullable private final String iconUrl;
        private final int iconResId;
        /**
         * A list of its own, filled from the constructor's list, so later changes to that list do
         * not reach the tree; getChildren hands out this live list.
         */
        private final ArrayList<TreeItem> children = new ArrayList<>();
        private boolean selected;

        public TreeItem(String title, String tag, @Nullable String iconUrl, int iconResId, @Nullable List<? extends TreeItem> children) {
            this.title = title;
            this.tag = tag;
            this.iconUrl = iconUrl;
            this.iconResId = iconResId;
            if (children != null) {
                this.children.addAll(children);
            }
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one order
         * without the other mixes up the fields.
         */
        protected TreeItem(Parcel in) {
            title = in.readString();
            tag = in.readString();
            iconUrl = in.readString();
            iconResId = in.readInt();
            selected = in.readInt() != 0;
            in.readList(children, TreeItem.class.getClassLoader());
        }

        public String getTitle() { return title; }
        public String getTag() { return tag; }
        public String getId() { return tag; }
        @Nullable public String getIconUrl() { return iconUrl; }
        public int getIconResId() { return iconResId; }
        public List<TreeItem> getChildren() { return children; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(tag);
            dest.writeString(iconUrl);
            dest.writeInt(iconResId);
            dest.writeInt(selected ? 1 : 0);
            // Children are written as a list of parcelables, so the whole subtree and its
            // selection go into the parcel.
            dest.writeList(children);
        }

        public static final Creator<TreeItem> CREATOR = new Creator<TreeItem>() {
            @Override
            public TreeItem createFromParcel(Parcel in) { return new TreeItem(in); }

            @Override
            public TreeItem[] newArray(int size) { return new TreeItem[size]; }
        };
    }

    /** An entry built by callers that work with the picker's own item type; it behaves as a {@link TreeItem}. */
    public static class TreePickerItem extends TreeItem {
        public TreePickerItem(String title, String tag, @Nullable String iconUrl, int iconResId, @Nullable List<? extends TreeItem> children) {
            super(title, tag, iconUrl, iconResId, children);
        }
    }

    /**
     * The root items; render draws only from this list.
     */
    private final List<TreeItem> items = new ArrayList<>();
    /**
     * Null while no view exists, and render then returns at once.
     */
    private LinearLayout container;
    /**
     * The trimmed, lower-cased filter text, or null when no filter is set.
     */
    @Nullable private String query;

    public static TreePickerFragment newInstance() {
        return newInstance(false, false, false);
    }

    public static TreePickerFragment newInstance(boolean singleSelect, boolean showAssumeButton, boolean hideSingleSelectionRadioButton) {
        return newInstance(singleSelect, showAssumeButton, hideSingleSelectionRadioButton, false, false);
    }

    /**
     * @param showAssumeButton the button that takes the choice; the parent shows it, not the picker
     * @param expandAll       show the children of every item, not only of items with a selected descendant
     * @param confirmOnSelect in single select, confirm the choice as soon as an item is picked
     */
    public static TreePickerFragment newInstance(boolean singleSelect, boolean showAssumeButton, boolean hideSingleSelectionRadioButton,
                                                 boolean expandAll, boolean confirmOnSelect) {
        TreePickerFragment fragment = new TreePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SINGLE_SELECT, singleSelect);
        args.putBoolean(ARG_HIDE_RADIO, hideSingleSelectionRadioButton);
        args.putBoolean(ARG_EXPAND_ALL, expandAll);
        args.putBoolean(ARG_CONFIRM_ON_SELECT, confirmOnSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(requireContext());
        container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);
        // Items may have been set before the view existed, when render could not draw them.
        render();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        // Later setItems or filter calls then skip drawing instead of touching a detached layout.
        container = null;
        super.onDestroyView();
    }

    public void setItems(List<? extends TreeItem> items) {
        this.items.clear();
        // Only references are copied, so a selection already set on the items shows up checked.
        this.items.addAll(items);
        render();
    }

    public void clearItems() {
        items.clear();
        render();
    }

    /** Shows all items again, unfiltered and unselected. */
    public void reset() {
        query = null;
        for (TreeItem item : items) {
            unselect(item);
        }
        render();
    }

    /** Shows only the items whose title contains {@code text} (ignoring case), with their parents; null or empty shows all. */
    public void filter(@Nullable String text) {
        // For example, "  Weg " becomes "weg", and a text of only spaces clears the filter just as
        // null does.
        query = text == null || text.trim().isEmpty() ? null : text.trim().toLowerCase(Locale.getDefault());
        render();
    }

    /** The selected items of the whole tree, parents before children. */
    public List<TreeItem> getSelectedItems() {
        List<TreeItem> selected = new ArrayList<>();
        for (TreeItem item : items) {
            collectSelected(item, selected);
        }
        return selected;
    }

    private boolean arg(String key) {
        return getArguments() != null && getArguments().getBoolean(key, false);
    }

    private void render() {
        if (container == null) return;
        container.removeAllViews();
        for (TreeItem item : items) {
            addRows(item, new ArrayList<>(), 0);
        }
    }

    private void addRows(TreeItem item, List<TreeItem> parents, int depth) {
        // An item with no match anywhere in its subtree is left out together with its children.
        if (query != null && !matches(item)) return;
        // A new path for each row, so each click handler keeps its own chain from the root to its
        // item.
        List<TreeItem> path = new ArrayList<>(parents);
        path.add(item);
        Context context = requireContext();
        boolean singleSelect = arg(ARG_SINGLE_SELECT);
        CompoundButton row = singleSelect ? new RadioButton(context) : new CheckBox(context);
        if (singleSelect && arg(ARG_HIDE_RADIO)) {
            // Without a button drawable, the radio circle disappears and only the title stays
            // clickable.
            row.setButtonDrawable(null);
        }
        row.setText(item.getTitle());
        row.setChecked(item.isSelected());
        // Only the left side is padded, by 16 dp per level, so depth 2 gives 32 dp; the other
        // sides are set to 0.
        row.setPadding(DensityUtils.dpToPx(context, 16f) * depth, 0, 0, 0);
        // A compound button toggles itself before its click listener runs, so isChecked is the new
        // state; a checked radio button stays checked when it is clicked again.
        row.setOnClickListener(v -> onRowClicked(item, path, row.isChecked()));
        container.addView(row);
        // Children are drawn when all are expanded, a filter is active, the item is a root or some
        // descendant is selected; a selection on the item itself does not count.
        if (arg(ARG_EXPAND_ALL) || query != null || depth == 0 || hasSelected(item)) {
            for (TreeItem child : item.getChildren()) {
                addRows(child, path, depth + 1);
            }
        }
    }

    private void onRowClicked(TreeItem item, List<TreeItem> path, boolean checked) {
        // Single select clears the whole tree first, so at most one item stays selected.
        if (arg(ARG_SINGLE_SELECT)) {
            for (TreeItem root : items) {
                unselect(root);
            }
        }
        item.setSelected(checked);
        // Redraws so that other rows, such as a previously checked radio button, show the cleared
        // state.
        render();
        Fragment parent = getParentFragment();
        // The parent fragment wins over the hosting context; if neither implements the listener,
        // the click ends silently here.
        TreePickerListener listener = parent instanceof TreePickerListener ? (TreePickerListener) parent
                : getContext() instanceof TreePickerListener ? (TreePickerListener) getContext() : null;
        if (listener == null) return;
        List<TreeItem> selected = getSelectedItems();
        listener.onItemChecked(item, checked, Collections.unmodifiableList(path));
        listener.onTreeItemSelectionChanged(item, checked, selected);
        if (item instanceof TreePickerItem) {
            List<TreePickerItem> pickerItems = new ArrayList<>();
            for (TreeItem selectedItem : selected) {
                if (selectedItem instanceof TreePickerItem) pickerItems.add((TreePickerItem) selectedItem);
            }
            listener.onItemSelectionChanged((TreePickerItem) item, checked, pickerItems);
        }
        listener.onToolbarUpdateRequested();
        // Confirmation needs a checked item, single select and confirm on select, all together.
        if (checked && arg(ARG_SINGLE_SELECT) && arg(ARG_CONFIRM_ON_SELECT)) {
            listener.onConfirm();
        }
    }

    private boolean matches(TreeItem item) {
        // The query is already lower case, so only the title needs lowering; an item without a
        // title can still match through a child.
        if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.getDefault()).contains(query)) return true;
        // A matching child keeps its parents visible, while addRows still hides the parent's
        // children that do not match.
        for (TreeItem child : item.getChildren()) {
            if (matches(child)) return true;
        }
        return false;
    }

    private static boolean hasSelected(TreeItem item) {
        for (TreeItem child : item.getChildren()) {
            if (child.isSelected() || hasSelected(child)) return true;
        }
        return false;
    }

    private static void unselect(TreeItem item) {
        item.setSelected(false);
        for (TreeItem child : item.getChildren()) {
            unselect(child);
        }
    }

    private static void collectSelected(TreeItem item, List<TreeItem> selected) {
        if (item.isSelected()) selected.add(item);
        for (TreeItem child : item.getChildren()) {
            collectSelected(child, selected);
        }
    }
}
