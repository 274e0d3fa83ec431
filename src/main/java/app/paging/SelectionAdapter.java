package app.paging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class for adapters with multiple item types, some
 * of which are multi or single select.
 */
public abstract class SelectionAdapter<T> extends RecyclerView.Adapter<SelectionAdapter.SelectionViewHolder<T>> {

    /**
     * Called after every selection click, even when nothing changed. A tap on a selected
     * single-select item reports false while the item stays selected.
     */
    public interface SelectionListener<T> {
        void onSelectionChanged(T item, boolean selected);
    }

    public static class SelectionViewHolder<T> extends RecyclerView.ViewHolder {

        public SelectionViewHolder(ItemHolder<T> itemHolder) {
            super(itemHolder.getBinding().getView());
            this.itemHolder = itemHolder;
        }

        public ItemHolder<T> getItemHolder() {
            return itemHolder;
        }

        private final ItemHolder<T> itemHolder;
    }

    protected final ArrayList<T> items;

    private final Context context;

    /**
     * Membership uses equals, the same as items.indexOf.
     */
    private final ArrayList<T> selectedItems;

    private SelectionListener<T> selectionListener;

    protected SelectionAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.selectedItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * The live list, not a copy.
     */
    protected List<T> getItems() {
        return items;
    }

    protected abstract ItemHolder<T> createItemHolder(Context context, ViewGroup parent, int itemType);

    protected abstract boolean isClickableType(int viewType);

    protected abstract boolean isMultiSelectType(int viewType);

    /**
     * Rebinds every row afterwards, because a single-select pick can deselect a row other than the
     * tapped one. Tapping a selected single-select item keeps it selected.
     */
    private void toggleSelection(T item, int viewType, View ignoredButton) {
        final boolean selected = !selectedItems.contains(item);
        if (selected) {
            // single selection types allow only one selected item per view type
            if (!isMultiSelectType(viewType)) {
                // deselect currently selected item
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    // get previously selected item
                    final T selectedItem = selectedItems.get(i);
                    // get the item view type (find position of item first)
                    final int pos = items.indexOf(selectedItem);
                    // The type comes from the selected item's current position in items.
                    final int type = getItemViewType(pos);
                    // remove the item if in same category
                    if (viewType == type) {
                        // Runs backwards so removing by index skips no entry.
                        selectedItems.remove(i);
                    }
                }
            }
            // add the new item to the list
            selectedItems.add(item);
        } else {
            // only items of multi selection types can be de-selected
            if (isMultiSelectType(viewType)) {
                selectedItems.remove(item);
            }
        }
        // notify the list about item changes
        notifyDataSetChanged();
        // inform selection listener about item changed
        if (selectionListener != null) {
            this.selectionListener.onSelectionChanged(item, selected);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SelectionViewHolder<T> holder, int position) {
        // retrieve the item for this position
        final T item = items.get(position);
        // get the holder of this item
        final ItemHolder<T> itemHolder = holder.getItemHolder();
        // bind item details to view holder
        itemHolder.bindItem(item, selectedItems.contains(item));
        itemHolder.bindDetails(item);
        // set the click listener
        final int viewType = getItemViewType(position);
        final boolean clickable = isClickableType(viewType);
        if (clickable) {
            // The listener captures the item and view type of this bind, and the next bind
            // replaces it.
            itemHolder.getBinding().getView().setOnClickListener(button -> toggleSelection(item, viewType, button));
            itemHolder.getBinding().getView().setLongClickable(false);
        } else {
            itemHolder.getBinding().getView().setClickable(false);
        }
    }

    @NonNull
    @Override
    public SelectionViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SelectionViewHolder<>(createItemHolder(context, parent, viewType));
    }

    public void setSelectionListener(@Nullable SelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Both collections are copied. Checked items not present in items still stay selected.
     */
    public void setItemsAndSelection(@NonNull Collection<? extends T> items, @NonNull Collection<? extends T> checked) {
        this.items.clear();
        this.items.addAll(items);
        this.selectedItems.clear();
        this.selectedItems.addAll(checked);
        notifyDataSetChanged();
    }

}
