/*
 * Provides a paging RecyclerView adapter base that lets users pick items by id and mirrors the
 * picks in a contextual action mode. Selecting or deselecting an item updates the id set, and then
 * updateActionMode reacts to it. It starts the mode on the first id, retitles the mode with the
 * count, and finishes it when the set empties. Ending the mode from outside clears the set through
 * onDestroyActionMode. The selection survives recreation through saveSelection and
 * restoreSelection. SelectionDecoration reads the adapter's selection to draw checkboxes over
 * rows, and LastModifiedComparator compares snippets by their last-modified timestamp.
 */
package app.quadelia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.navigation.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import strings.StringUtils;


import formatting.TextFormatter;

import app.snippet.LayoutHelper;

import app.paging.PagingRecyclerViewAdapter;

public abstract class SelectableAdapter<T extends Identifiable> extends PagingRecyclerViewAdapter<T> implements androidx.appcompat.view.ActionMode.Callback {
    /**
     * Stores ids rather than items. The LinkedHashSet drops duplicates and keeps the order of
     * selection, which getSelectedItems follows.
     */
    protected final Set<String> selectedIds;
    /**
     * Non-null exactly while a contextual action mode started by this adapter is running.
     */
    private androidx.appcompat.view.ActionMode actionMode;
    protected final BaseFragment.BaseFragmentHost fragmentHost;
    protected final Context context;
    private boolean selectionMode;
    /**
     * Menu resources to inflate into the action mode. A null or empty array disables selection
     * altogether in setItemSelected.
     */
    private final int[] menuResIds;
    protected TextFormatter ooiHelper;
    protected OAX oaxSdk;

    public SelectableAdapter(final BaseFragment pageView, final int[] optionsMenuResIds) {
        super(pageView);

        context = pageView.requireContext();
        fragmentHost = pageView.getDelegate();
        selectionMode = false;
        selectedIds = new LinkedHashSet<>();
        menuResIds = optionsMenuResIds;
        // setOaxSdk also builds ooiHelper, so both fields are set before any binding.
        setOaxSdk(new OAX(context));
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setOaxSdk(OAX oaxSdk) {
        this.oaxSdk = oaxSdk;
        // The formatter is rebuilt from the new SDK's context whenever the SDK is replaced, which
        // keeps the two paired.
        this.ooiHelper = TextFormatter.create(oaxSdk.getContext());
    }

    public OAX getOaxSdk() {
        return oaxSdk;
    }

    public TextFormatter getOoiHelper() {
        return ooiHelper;
    }

    public int positionOfId(String id) {
        // Finds the adapter position whose item id equals id. The result goes straight to
        // notifyItemChanged and getItem.
        return indexOfItem(t -> matchesId(id, t));
    }

    private static <T extends Identifiable> boolean matchesId(String id, T identifiable) {
        return identifiable.getId().equals(id);
    }

    public void clearSelection() {
        selectedIds.clear();
        updateActionMode();
    }

    /**
     * Each item goes through setItemSelected. With n items, the action mode is updated and a row
     * change is posted n times.
     */
    public void selectAll() {
        for (T item : getItems()) {
            setItemSelected(item, true);
        }
    }

    public boolean setItemSelected(T item, boolean selected) {
        // Without action menus nothing can act on a selection. The call then returns false and
        // leaves the set and the views alone.
        if (menuResIds == null || menuResIds.length == 0) {
            return false;
        }

        if (selected) {
            selectedIds.add(item.getId());
        } else {
            selectedIds.remove(item.getId());
        }

        // The action mode is refreshed first. On the first selection this also rebinds every row,
        // so all of them can show their selection state.
        updateActionMode();

        notifyItemChanged(positionOfId(item.getId()));

        return true;
    }

    public boolean isSelected(T item) {
        // A null item counts as not selected, so a position without an item reports false.
        return item != null && selectedIds.contains(item.getId());
    }

    public boolean isPositionSelected(int position) {
        T item = getItem(position);
        return isSelected(item);
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    public void finishActionMode() {
        selectedIds.clear();
        if (actionMode != null) {
            // Following the ActionMode.Callback contract, finish leads to onDestroyActionMode,
            // which also clears the ids and rebinds.
            actionMode.finish();
        }
        actionMode = null;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        // Rebinds only on an actual change. For example, setting true twice triggers a single
        // rebind.
        boolean modeChanged = selectionMode != this.selectionMode;
        this.selectionMode = selectionMode;
        if (modeChanged) {
            notifyDataSetChanged();
        }
    }

    public void saveSelection(Bundle outState) {
        // Nothing is written for an empty selection, so restoreSelection then finds no array.
        if (!selectedIds.isEmpty()) {
            outState.putStringArray("selected_item_ids", selectedIds.toArray(new String[0]));
        }
    }

    public void restoreSelection(Bundle inState) {
        String[] ids = inState.getStringArray("selected_item_ids");
        // Without a saved array the current ids are kept, but the rebind and the action mode
        // refresh still run.
        if (ids != null) {
            selectedIds.clear();
            selectedIds.addAll(Arrays.asList(ids));
        }
        notifyDataSetChanged();
        updateActionMode();
    }

    private void updateActionMode() {
        if (!selectedIds.isEmpty()) {
            // The first id starts the mode with this adapter as callback. Every row is then
            // rebound, because each row now needs its selection state drawn.
            if (actionMode == null) {
                actionMode = fragmentHost.startActionMode(this);
                notifyDataSetChanged();
            }
            // The title is the plural quantity string for the current count, so 1 and 3 selected
            // ids can pick different plural forms.
            actionMode.setTitle(TextFormatter.plural(context, R.plurals.entry_quantity,
                    selectedIds.size()).format());
            if (actionMode.getMenu() != null) {
                MenuItem renameItem = actionMode.getMenu().findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.item_rename);
                if (renameItem != null) {
                    // renaming only works on a single entry
                    renameItem.setVisible(selectedIds.size() <= 1);
                }
            }
        } else if (actionMode != null) {
            // The last id was removed, so the mode is closed and the contextual bar goes away.
            actionMode.finish();
            actionMode = null;
        }
    }

    public List<T> getSelectedItems() {
        List<T> items = new ArrayList<>();
        for (String selectedId : selectedIds) {
            // Each id is resolved to a position and then to an item, in selection order. Any
            // lookup that yields null is removed below, so the list can hold fewer entries than
            // selectedIds.
            items.add(getItem(positionOfId(selectedId)));
        }
        CollectionUtils.removeNulls(items);
        return items;
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        // Each non-zero resource id is inflated into the same menu, so several menus combine.
        // Returning true lets the mode start even if nothing was inflated.
        if (menuResIds != null) {
            for (int resId : menuResIds) {
                if (resId != 0) {
                    mode.getMenuInflater().inflate(resId, menu);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        // Returns false because nothing in the menu is changed on prepare.
        return false;
    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        // The click is reported as not handled, and no menu action runs here.
        return false;
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        // Runs however the mode ends, whether finished by this adapter or closed by the user, so
        // the selection is dropped together with the mode.
        selectedIds.clear();
        actionMode = null;
        notifyDataSetChanged();
    }

    /**
     * Draws a checked or unchecked checkbox over each item while a selection is active.
     */
    public static class SelectionDecoration extends RecyclerView.ItemDecoration {
        /**
         * The bitmaps are decoded once per decoration and reused for every row on every draw.
         */
        private final Bitmap checkedIcon;
        private final Bitmap uncheckedIcon;
        private final Bitmap backgroundIcon;
        private final int margin;
        private final Paint iconPaint;
        private final Paint highlightPaint;
        /**
         * A half-transparent overlay laid over unselected rows while a selection exists.
         */
        private final Paint fillPaint;
        private final Context context;

        public SelectionDecoration(Context context, int margin) {
            checkedIcon = BitmapFactory.decodeResource(context.getResources(),
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_checkbox_checked);
            uncheckedIcon = BitmapFactory.decodeResource(context.getResources(),
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_checkbox_unchecked);
            backgroundIcon = BitmapFactory.decodeResource(context.getResources(),
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_checkbox_background);
            iconPaint = new Paint();
            iconPaint.setAntiAlias(true);
            highlightPaint = new Paint();
            highlightPaint.setAntiAlias(true);
            // In night mode the checkbox icons are recoloured with SRC_IN, which keeps their shape
            // and replaces their colour.
            if (LayoutHelper.isNightMode(context)) {
                iconPaint.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.customer_colors__group_b), PorterDuff.Mode.SRC_IN));
            }
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(androidx.core.content.ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_white_half_transparent));
            this.context = context;
            this.margin = margin;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // onDrawOver paints after the children, so the checkboxes and overlays appear above
            // the row content.
            super.onDrawOver(c, parent, state);
            if (parent.getAdapter() instanceof SelectableAdapter) {
                SelectableAdapter<?> adapter = (SelectableAdapter<?>) parent.getAdapter();
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View child = parent.getChildAt(i);
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                    // Header rows get no checkbox and no overlay.
                    if (holder instanceof PagingRecyclerViewAdapter.HeaderViewHolder) {
                        continue;
                    }
                    // The checkbox goes in the top-right corner, inset by margin. For example, a
                    // child with right 1080 and top 200, a 48 px icon and a margin of 16 gives x
                    // 1016 and y 216.
                    int x = child.getRight() - checkedIcon.getWidth() - margin;
                    int y = child.getTop() + margin;

                    if (adapter.isPositionSelected(holder.getAdapterPosition())) {
                        drawHighlight(parent.getChildViewHolder(child).itemView, c, child);
                        c.drawBitmap(checkedIcon, x, y, iconPaint);
                    } else if (adapter.getSelectedItems().size() > 0) {
                        drawHighlight(parent.getChildViewHolder(child).itemView, c, child);
                        c.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), fillPaint);
                        c.drawBitmap(uncheckedIcon, x, y, iconPaint);
                    }
                }
            }
        }

        private void drawHighlight(View view, Canvas c, View child) {
            // Applies only to snippet views whose getMode() returns 2 and whose background is a
            // ColorDrawable. Other rows get no backdrop behind the box.
            if (view instanceof OoiSnippetView) {
                OoiSnippetView snippetView = (OoiSnippetView) view;
                if (snippetView.getMode() == 2) {
                    // The backdrop is placed like the checkbox, but measured by its own bitmap
                    // width and set 2 px lower.
                    int x = child.getRight() - backgroundIcon.getWidth() - margin;
                    int y = child.getTop() + margin + 2;
                    Drawable background = snippetView.getBackground();
                    if (background instanceof ColorDrawable) {
                        int color = ((ColorDrawable) background).getColor();
                        // In night mode a white background maps to dark gray and any other colour
                        // maps to light gray. In day mode the backdrop takes the row's own
                        // background colour.
                        if (LayoutHelper.isNightMode(context)) {
                            if (color == Color.WHITE) {
                                highlightPaint.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.dark_mode_dark_gray), PorterDuff.Mode.SRC_IN));
                            } else {
                                highlightPaint.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.dark_mode_light_gray), PorterDuff.Mode.SRC_IN));
                            }
                        } else {
                            highlightPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        }
                        c.drawBitmap(backgroundIcon, x, y, highlightPaint);
                    }
                }
            }
        }
    }

    /**
     * Treats two snippets as equal when their last-modified timestamps match. A missing item, meta
     * or timestamp is read as null before StringUtils.areEqual compares the values.
     */
    public static class LastModifiedComparator<T extends OoiSnippet> implements PagingRecyclerViewAdapter.ItemComparator<T> {
        @Override
        public boolean areItemsEqual(T oldItem, T newItem) {
            String oldTimestamp = oldItem != null && oldItem.getMeta() != null && oldItem.getMeta().getTimestamp() != null ? oldItem.getMeta().getTimestamp().getLastModifiedAt() : null;
            String newTimestamp = newItem != null && newItem.getMeta() != null && newItem.getMeta().getTimestamp() != null ? newItem.getMeta().getTimestamp().getLastModifiedAt() : null;
            return StringUtils.areEqual(oldTimestamp, newTimestamp);
        }
    }

}
