/*
 * Adapter for a selectable list of OoiSnippet items, each drawn in an OoiSnippetView created for
 * its OoiType. setItems stores the caller's list in unfilteredSnippets. When highlighted snippets
 * are set, it hands the base class a fresh list with those snippets placed first. Changing the
 * highlights, the item limit or the section provider re-runs setItems from that stored list.
 * bindItem chooses the row background, shows ids in selection mode and wires clicks according to
 * clickable, longClickable and the optional SelectionPolicy; during an action mode a tap becomes a
 * long click that toggles selection, and action-mode events go on to an optional
 * ActionModeCallback.
 */
package app.snippets;

import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.quadelia.ItemLayoutUtils;
import app.quadelia.SelectableAdapter;
import app.quadelia.SnippetRenderer;
import app.paging.PagingRecyclerViewAdapter;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.offline.DownloadState;

import comments.SharedElementTransitions;
import formatting.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a SelectableAdapter to show Ooi snippets. It supports action modes.
 */
public class SnippetAdapter extends SelectableAdapter<OoiSnippet> {

    /**
     * Interface used for clicks on OoiSnippetView instances.
     */
    public interface SnippetClickListener {

        /**
         * Called when a snippet is clicked.
         *
         * @param snippet the clicked Snippet.
         */
        void onSnippetClick(OoiSnippet snippet);
    }

    /**
     * Resolved once in the constructor from the theme's selectableItemBackground attribute. It is
     * set as the foreground of every view created in createItemViewHolder, so the touch feedback
     * stays on top of the background bindItem sets.
     */
    public final int selectableBackgroundResId;

    /**
     * Background of rows that are not highlighted; highlighted rows get a fixed color resource
     * instead.
     */
    public final int normalBackgroundResId;

    public final boolean showLabel;

    public final boolean showSubtitle;

    // cache Glide RequestManager
    public final GlideRequests glide;

    /**
     * Read only in createItemViewHolder, so a change reaches views created afterwards but not
     * those already in use.
     */
    public int itemSize;

    public SharedElementTransitions.SharedElementProvider sharedElementProvider;

    /**
     * Null keeps each view's own padding. Otherwise at least four values, in start, top, end,
     * bottom order, are read.
     */
    public int[] itemPadding;

    /**
     * Both click flags start true and are read during bindItem and in the click handlers.
     * setClickable and setLongClickable therefore affect rows as they are bound or clicked.
     */
    public boolean clickable;

    public boolean longClickable;

    public final boolean showMarker;

    /**
     * Given to every bound row as is; null is passed through too.
     */
    public DownloadState offlineDownloadState;

    /**
     * Interface for policies or element specific settings regarding click and long click behavior.
     * You can e.g. disallow element selection or disable click for specific Ooi Snippets.
     */
    public interface SelectionPolicy {

        /**
         * Check if the item is allowed to start a selection
         *
         * @param snippet the ooi snippet
         * @return true if the item can be selected with longclick,
         * otherwise false
         */
        boolean canSelect(OoiSnippet snippet);

        /**
         * Check if the item clicks should be active
         *
         * @param snippet the ooi snippet
         * @return true if the item can be clicked, otherwise false
         */
        boolean canClick(OoiSnippet snippet);
    }

    /**
     * Optional selection policy for filtering clicks and long clicks based on some rules
     */
    public SelectionPolicy selectionPolicy;

    /**
     * Set on each row's view as its action listener during binding.
     */
    public SnippetActionListener snippetFilter;

    public SnippetClickListener snippetClickListener;

    public ActionModeCallback actionModeCallback;

    /**
     * Last list passed to setItems, before highlighted snippets are put in front. It is the source
     * list whenever items have to be rebuilt.
     */
    public List<OoiSnippet> unfilteredSnippets;

    /**
     * Changed in place by setHighlightedSnippets (clear, then addAll). Its order decides the order
     * of the leading highlighted rows.
     */
    public List<OoiSnippet> highlightedSnippets = new ArrayList<>();

    /**
     * Create a new Snippet Adapter.
     *
     * @param fragment              the fragment to use for Selection
     * @param itemHeight            the item height
     * @param backgroundResId       the background resource
     * @param showLabel             if the label should be shown
     * @param showSubtitle          if the subtitle should be shown
     * @param smallPadding          optional item padding (start, top, end, bottom)
     * @param additionalMenuItemIds additional menu item ids
     */
    public SnippetAdapter(BaseFragment fragment, int itemHeight, int backgroundResId, boolean showLabel, boolean showSubtitle, int[] smallPadding, int[] additionalMenuItemIds, boolean showMarker) {
        // Each adapter keeps one Glide request manager bound to the fragment. The selectable
        // background is resolved from the fragment's theme, so the fragment must be attached to a
        // context here or requireContext throws.
        super(fragment, additionalMenuItemIds);
        normalBackgroundResId = backgroundResId;
        clickable = true;
        longClickable = true;
        glide = OAGlide.with(fragment);
        this.itemSize = itemHeight;
        this.itemPadding = smallPadding;

        TypedValue selectableBackground = new TypedValue();
        fragment.requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                selectableBackground, true);
        selectableBackgroundResId = selectableBackground.resourceId;

        this.showLabel = showLabel;
        this.showSubtitle = showSubtitle;
        this.showMarker = showMarker;
        setItemComparator(new SelectableAdapter.LastModifiedComparator<>());
    }

    public void setSnippetClickListener(SnippetClickListener snippetClickListener) {
        this.snippetClickListener = snippetClickListener;
    }

    public void setSnippetFilter(SnippetActionListener snippetFilter) {
        this.snippetFilter = snippetFilter;
    }

    public void setSharedElementProvider(SharedElementTransitions.SharedElementProvider sharedElementProvider) {
        this.sharedElementProvider = sharedElementProvider;
    }

    @Override
    public void bindItem(OoiSnippet snippet, RecyclerView.ViewHolder holder) {
        // Holders of other types are left untouched.
        if (holder instanceof SnippetViewHolder) {
            SnippetViewHolder snippetViewHolder = (SnippetViewHolder) holder;

            boolean isHighlightedSnippet = false;
            // A snippet counts as highlighted only at a position inside the leading block that
            // setItems builds. Example: highlights [A] and items [A, B] give rows [A, A, B]. Row 0
            // has position 0 < 1 and is highlighted; row 1 holds the same A, but 1 < 1 fails, so
            // it keeps the normal background.
            if (highlightedSnippets.size() > 0) {
                isHighlightedSnippet = highlightedSnippets.contains(snippet) && holder.getBindingAdapterPosition() < highlightedSnippets.size();
            }

            if (isHighlightedSnippet) {
                snippetViewHolder.snippetView.setBackgroundResource(de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_e7);
            } else {
                snippetViewHolder.snippetView.setBackgroundResource(normalBackgroundResId);
            }

            // Debug ids follow the selection mode at the time the row is bound.
            snippetViewHolder.setDebugShowIds(isSelectionMode());

            snippetViewHolder.render(getOaxSdk(), glide, getOoiHelper(), snippet);

            snippetViewHolder.applyFilter(snippetFilter);

            snippetViewHolder.setOfflineDownloadState(offlineDownloadState);

            // Each branch sets or clears the listener because the view may be recycled from
            // another snippet and would otherwise keep that snippet's handler.
            if (clickable && (selectionPolicy == null || selectionPolicy.canClick(snippet))) {
                // Copied to an effectively final local so the lambda can capture it.
                boolean finalIsHighlightedSnippet = isHighlightedSnippet;
                snippetViewHolder.bindClickListener(v -> onItemClick(snippet, finalIsHighlightedSnippet, v));
            } else {
                snippetViewHolder.bindClickListener(null);
            }

            // When clickable is false, the click listener cleared above is replaced during an
            // action mode by one that fires a long click, so rows can still be toggled with a tap.
            // Outside an action mode it stays cleared.
            if (longClickable && (selectionPolicy == null || selectionPolicy.canSelect(snippet))) {
                snippetViewHolder.bindLongClickListener(v -> onItemLongClick(snippet, v));
                if (!clickable) {
                    // Simulate click on item when long clickable but not clickable and selectionMode is active
                    if (isActionModeActive()) {
                        snippetViewHolder.bindClickListener(v -> performLongClickItem(snippet, v));
                    } else {
                        snippetViewHolder.bindClickListener(null);
                    }
                }
            } else {
                snippetViewHolder.bindLongClickListener(null);
            }
        }
    }

    /**
     * Uses the snippet type's ordinal. createItemViewHolder maps a viewType back with
     * OoiType.values(), so both sides rely on the same enum order.
     */
    @Override
    public int getItemKey(OoiSnippet snippet) {
        return snippet.getType().ordinal();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // A viewType outside the enum's range throws ArrayIndexOutOfBoundsException.
        OoiType oiType = OoiType.values()[viewType];
        OoiSnippetView view = new OoiSnippetView(parent.getContext(), oiType, itemSize, showSubtitle, showLabel, showMarker);
        view.setLayoutParams(ItemLayoutUtils.getItemLayoutParams(parent.getContext(), itemSize));
        view.setForeground(androidx.core.content.ContextCompat.getDrawable(parent.getContext(), selectableBackgroundResId));

        if (itemPadding != null) {
            view.setPaddingRelative(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
        }

        return new SnippetViewHolder(view);
    }

    @Override
    public void setItemsFrom(PagingRecyclerViewAdapter<OoiSnippet> other) {
        // For another SnippetAdapter, its highlights are copied first and then its unfiltered
        // list. The merged list is thus rebuilt here rather than copied with the highlights
        // already in it, which would place them twice.
        if (other instanceof SnippetAdapter) {
            setHighlightedSnippets(((SnippetAdapter) other).highlightedSnippets);
            setItems(((SnippetAdapter) other).unfilteredSnippets);
        } else {
            super.setItemsFrom(other);
        }
    }

    @Override
    public void setItems(List<OoiSnippet> snippets) {
        unfilteredSnippets = snippets;
        List<OoiSnippet> filteredList;

        // Highlights are put in front only when both lists are non-empty; with no snippets, the
        // highlighted ones are not shown alone. Example: highlights [H] and snippets [A, B] send
        // [H, A, B] to the base class, as a new list on each call, while unfilteredSnippets keeps
        // [A, B].
        if (snippets != null && snippets.size() > 0 &&
                highlightedSnippets != null && highlightedSnippets.size() > 0) {
            filteredList = new ArrayList<>(
                    highlightedSnippets
            );
            filteredList.addAll(snippets);

            super.setItems(filteredList);
        } else {
            super.setItems(snippets);
        }
    }

    @Override
    public void setMaxItems(int maxItems) {
        // Stores the limit, then re-sends the stored list through setItems. Before any list was
        // set, only the limit is stored.
        this.maxItems = maxItems;
        if (unfilteredSnippets != null) {
            setItems(unfilteredSnippets);
        }
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        // The callback hears of a new action mode only when the base class agreed to create it.
        boolean ok = super.onCreateActionMode(mode, menu);
        if (ok && actionModeCallback != null) {
            actionModeCallback.onCreateActionMode(mode);
        }
        return ok;
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        // The callback is told before the base class tears down its own action-mode state.
        if (actionModeCallback != null) {
            actionModeCallback.onDestroyActionMode(mode);
        }
        super.onDestroyActionMode(mode);
    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        // Without a callback no menu item is handled, and false is returned.
        if (actionModeCallback != null) {
            return actionModeCallback.onActionItemSelected(mode, item);
        }
        return false;
    }

    /**
     * In an action mode a tap becomes a long click on the view, which reaches onItemLongClick
     * through the listener bound in bindItem and toggles selection. Outside an action mode the tap
     * needs clickable and a listener. Taps on highlighted rows are first reported to content-reach
     * tracking as ADS_CAMPAIGN_CLICK, with the snippet's type and id.
     */
    public final void onItemClick(OoiSnippet snippet, boolean isHighlightedSnippet, View v) {
        if (isActionModeActive()) {
            if (longClickable && (selectionPolicy == null || selectionPolicy.canSelect(snippet))) {
                // Simulate long click if item is selectable
                v.performLongClick();
            }
        } else if (clickable && snippetClickListener != null) {
            if (isHighlightedSnippet) {
                // Track click
                RepositoryManager.instance(v.getContext()).getContentReach()
                        .track(
                                ContentReachReportQueue.InternalAspect.ADS_CAMPAIGN_CLICK,
                                snippet.getType(),
                                snippet.getId());
            }

            snippetClickListener.onSnippetClick(snippet);
        }
    }

    public final boolean onItemLongClick(OoiSnippet snippet, View v) {
        // Toggles selection of this snippet and returns setItemSelected's result as the long-click
        // handled flag.
        return setItemSelected(snippet, !isSelected(snippet));
    }

    /**
     * Simulates a click on item when long clickable but not clickable and selectionMode is active
     * Used in {@link SnippetAdapter#bindItem(OoiSnippet, RecyclerView.ViewHolder)}
     */
    public final void performLongClickItem(OoiSnippet snippet, View v) {
        // Checks only the policy, not longClickable; bindItem installs this handler only on rows
        // where longClickable already holds.
        if (selectionPolicy == null || selectionPolicy.canSelect(snippet)) {
            v.performLongClick();
        }
    }

    public void setActionModeCallback(ActionModeCallback actionModeCallback) {
        this.actionModeCallback = actionModeCallback;
    }

    public void setHighlightedSnippets(List<OoiSnippet> highlightedSnippets) {
        // A null list clears the highlights and rebuilds the items, but only if some highlights
        // were set, so repeated null calls cause no reload.
        if (highlightedSnippets == null) {
            if (!this.highlightedSnippets.isEmpty()) {
                this.highlightedSnippets.clear();
                setItems(unfilteredSnippets);
            }
        } else {
            // Compared as sets by mutual containsAll, so the same snippets in another order, or
            // with extra duplicates, cause no reload and the stored order stays. Example: current
            // [A, B] and new [B, A] leave everything as it is; new [A, C] replaces the contents
            // and rebuilds.
            if (!highlightedSnippets.containsAll(this.highlightedSnippets) ||
                    !this.highlightedSnippets.containsAll(highlightedSnippets)) {
                this.highlightedSnippets.clear();
                // The elements are copied into the adapter's own list, so later changes to the
                // caller's list are not seen.
                this.highlightedSnippets.addAll(highlightedSnippets);
                setItems(unfilteredSnippets);
            }
        }
    }

    public void setItemListener(PagingRecyclerViewAdapter.SectionProvider<OoiSnippet> sectionProvider) {
        setSectionProvider(sectionProvider);
        // Re-sends the current items after the section provider changes; nothing is re-sent before
        // a list was set.
        if (unfilteredSnippets != null) {
            setItems(unfilteredSnippets);
        }
    }

    public void setSelectionPolicy(SelectionPolicy policy) {
        selectionPolicy = policy;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setLongClickable(boolean longClickable) {
        this.longClickable = longClickable;
    }

    public void setOfflineState(DownloadState offlineState) {
        this.offlineDownloadState = offlineState;
    }

    /**
     * Define an interface for an action mode callback.
     */
    public interface ActionModeCallback {
        /**
         * Its return value becomes the result of onActionItemClicked.
         */
        boolean onActionItemSelected(androidx.appcompat.view.ActionMode mode, MenuItem item);

        void onCreateActionMode(androidx.appcompat.view.ActionMode actionMode);

        void onDestroyActionMode(androidx.appcompat.view.ActionMode actionMode);
    }

    /**
     * Thin holder that passes each call on to its OoiSnippetView.
     */
    public static class SnippetViewHolder extends RecyclerView.ViewHolder implements SnippetRenderer {

        public final OoiSnippetView snippetView;

        public SnippetViewHolder(OoiSnippetView snippetView) {
            super(snippetView);
            this.snippetView = snippetView;
        }

        public void applyFilter(SnippetActionListener snippetFilter) {
            snippetView.setActionListener(snippetFilter);
        }

        public void setDebugShowIds(boolean debugShowIds) {
            snippetView.setDebugShowIds(debugShowIds);
        }

        public void setOfflineDownloadState(DownloadState offlineDownloadState) {
            snippetView.setOfflineDownloadState(offlineDownloadState);
        }

        @Override
        public void render(OAX oaxSdk, GlideRequests glide, TextFormatter ooiHelper, OoiSnippet snippet) {
            snippetView.render(oaxSdk, glide, ooiHelper, snippet);
        }

        /**
         * Null removes the listener from the view.
         */
        public void bindClickListener(View.OnClickListener listener) {
            snippetView.setOnClickListener(listener);
        }

        public void bindLongClickListener(View.OnLongClickListener listener) {
            snippetView.setOnLongClickListener(listener);
        }
    }
}
