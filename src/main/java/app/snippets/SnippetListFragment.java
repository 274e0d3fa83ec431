/*
 * Shows a configurable RecyclerView list of OoiSnippet items whose data source sits in the
 * fragment arguments and is loaded through OoiSnippetViewModel. Builder writes all settings into
 * an arguments Bundle. onCreate reads that bundle, or after recreation the saved state, which wins
 * for the keys it holds, into public fields, and onCreateView applies them to the adapter and
 * recycler view. Clicks, long-click selection and the action-mode menu pass through canClick,
 * canSelect and onActionItemSelected before reaching the delegate listeners. Menu edits go to the
 * view model with setListData and are saved once their Snackbar closes without undo; removals of
 * downloaded content first open an AlertDialogFragment whose tag onClick matches to run the step.
 * A main-thread Handler drives the carousel auto-advance, and the download and scroll-change
 * receivers are registered in onResume and removed in onPause.
 */
package app.snippets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.pelvanix.Buddy;
import com.zendelix.sdk.objects.occupancy.OccupancyAlternative;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DisplayOptions;
import com.zendelix.showcase.offline.DownloadState;
import com.zendelix.showcase.offline.OfflineMapsManager;

import app.avalanche.BookmarkBottomSheet;
import app.avalanche.OoiAction;
import comments.SharedElementTransitions;
import app.content.AdsCampaignDataSource;
import app.content.AvalancheDataSource;
import app.content.BasketOoiSource;
import app.content.ContentQuerySource;
import app.content.FilterQuerySource;
import app.content.FilteredDataSource;
import app.content.IdListDataSource;
import app.content.ImageListContent;
import app.content.NearbyQuerySource;
import app.content.OccupancyAlternativesSource;
import app.content.OoiDataSource;
import app.content.ProjectBasketsDataSource;
import app.content.QuerySource;
import app.content.RelatedChallengeSource;
import app.content.RelatedDataSource;
import app.extensions.OoiUtilsKt;
import formatting.TextFormatter;
import app.gallery.ImageDownloadDialog;
import app.livedata.OfflineMapsLiveData;
import app.livedata.PagedLiveData;
import app.menu.OoiNavigator;
import app.offline2.DownloadProgressReceiver;
import app.overlay.PagerData;
import app.quadelia.EmptyStateModel;
import app.quadelia.ItemLayoutUtils;
import app.quadelia.ListFragmentBase;
import app.paging.PagingRecyclerViewAdapter;
import app.paging.TreeItemAdapter;
import colors.ColorResolver;
import app.ui.MembershipGates;
import app.viewmodel.OoiActionViewModel;
import app.viewmodel.OoiSnippetViewModel;
import app.dialog.AlertDialogFragment;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import display.DensityUtils;
import app.snippet.LayoutHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Generic list of {@link OoiSnippet}s with some helpful features:
 * <ul>
 * <li>backed by a {@link OoiDataSource}
 * <li>choose snippet mode, background color, orientation and item padding
 * <li>offers callbacks to receive events about loading, item clicks and more.
 * </ul>
 * Create new instances with {@link Builder}.
 */
public class SnippetListFragment
        extends ListFragmentBase<OoiSnippet, SnippetAdapter>
        implements BookmarkBottomSheet.BookmarkListener, SnippetAdapter.SnippetClickListener,
        SnippetAdapter.ActionModeCallback, SharedElementTransitions.SharedElementProvider,
        SnippetAdapter.SelectionPolicy, SnippetActionListener, AlertDialogFragment.ButtonClickListener {

    /**
     * The ooi data source.
     */
    private static final String OOI_DATA_SOURCE = "ooi_data_source";

    /**
     * The list display mode.
     */
    private static final String LIST_MODE = "mode";

    /**
     * The property to hide the list if there are no items in the list.
     */
    private static final String AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty";

    /**
     * The list background color resource id.
     */
    private static final String BACKGROUND_COLOR = "background_color";

    /**
     * The list item background color resource id.
     */
    private static final String ITEM_BACKGROUND_COLOR = "item_background_color";

    /**
     * Show supported item snapping.
     */
    private static final String ITEM_SNAPPING_ENABLED = "item_snapping_enabled";

    /**
     * Whether the carousel scrolls to the next item automatically.
     */
    private static final String CAROUSEL_ITEM_SNAPPING_ENABLED = "carousel_item_snapping_enabled";

    /**
     * Show nested scrolling inside the recycler view.
     */
    private static final String NESTED_SCROLLING_ENABLED = "nested_scrolling_enabled";

    /**
     * Set this to false to disable clicking items.
     *
     * @see #canClick(OoiSnippet)
     */
    private static final String ITEMS_CLICKABLE = "items_clickable";

    /**
     * Set this to false to disable long clicking items.
     *
     * @see #canSelect(OoiSnippet)
     */
    private static final String ITEMS_LONG_CLICKABLE = "items_long_clickable";

    /**
     * Support a {@code SwipeRefreshLayout} parent.
     */
    private static final String SWIPE_TO_REFRESH = "swipe_to_refresh";

    /**
     * Enable the display of snippet titles.
     */
    private static final String SHOW_SNIPPET_TITLES = "show_snippet_titles";

    /**
     * Enable the display of the snippet copyrights info text.
     */
    private static final String SHOW_SNIPPET_COPYRIGHTS = "show_snippet_copyrights";

    /**
     * Enable display of available audio guides.
     */
    private static final String SHOW_AUDIO_GUIDE = "show_audio_guide";

    /**
     * The horizontal mode scroll position.
     */
    private static final String STATE_RECYCLER_VIEW_HORIZONTAL = "state_recycler_view_horizontal";

    /**
     * The vertical mode scroll position.
     */
    private static final String STATE_RECYCLER_VIEW_VERTICAL = "state_recycler_view_vertical";

    /**
     * The item padding.
     */
    private static final String ITEM_PADDING = "item_padding";

    /**
     * The recyclerview padding.
     */
    private static final String RECYCLERVIEW_PADDING = "recyclerview_padding";

    /**
     * Whether the recyclerview will clip into the given padding.
     */
    private static final String RECYCLERVIEW_CLIP_TO_PADDING = "recyclerview_clip_to_padding";

    /**
     * The divider configuration.
     */
    private static final String DIVIDER_CONFIGURATION = "divider_configuration";

    /**
     * Configure display of an "empty" state hint.
     */
    private static final String EMPTY_VIEW_CONFIGURATION = "empty_view_configuration";

    /**
     * Argument and saved-state key for the menu resource ids handed to the adapter; the empty
     * Builder starts with the bookmark menu here, and clearActionMenus leaves the key out
     * entirely.
     */
    private static final String ACTION_MENUS = "action_menus";

    /**
     * Argument key read from the arguments in onCreate on every creation, never from saved state;
     * a missing key means ads on, and shouldShowAds still requires a vertical list.
     */
    private static final String ENABLE_ADS = "enable_ads";

    /**
     * Argument key for the adapter's item cap; createAdapter passes it on only when it is 0 or
     * more, so the Builder default of -1 leaves setMaxItems uncalled.
     */
    private static final String MAX_VISIBLE_ITEMS = "max_visible_items";
    /**
     * A fixed column count of a vertical list (a grid); 0 leaves the layout to the mode.
     */
    private static final String COLUMNS = "columns";
    /**
     * The mode whose item cards the list shows; -1 uses the list's own mode.
     */
    private static final String CARD_TYPE = "card_type";
    /**
     * Key shared by the arguments and the saved state for a LinearLayoutManager orientation
     * constant.
     */
    private static final String ORIENTATION = "orientation";
    /**
     * Key for the ids handed to CheckmarkDecoration; onCreateView only reads them in mode 2, and a
     * null or empty array falls back to the map icon decoration.
     */
    private static final String SNIPPET_IDS_WITH_CHECKMARK_OVERLAY = "snippet_ids_with_checkmark_overlay";
    /**
     * Argument key; when true onCreateView installs an adapter footer whose clicks go to
     * onFooterActionClick and from there to footerActionListener.
     */
    private static final String ENABLE_FOOTER_ACTION = "enable_footer_action";
    /**
     * Argument key; in a horizontal list it adds the same TreeItemAdapter decoration that modes 7,
     * 8 and 12 always get.
     */
    private static final String SHOW_PAGER_INDICATOR = "show_pager_indicator";

    /**
     * Show the section header rows of paged data.
     */
    private static final String SHOW_HEADER = "show_header";

    /**
     * The number of items loaded per page (read by OoiSnippetViewModel, 50 when absent).
     */
    public static final String PAGE_SIZE = "page_size";
    /**
     * Argument key for the starting value of filterEnabled; absent means on.
     */
    private static final String SHOW_FILTER = "show_filter";
    private static final String SHOW_IMAGES = "show_images";
    private static final String DISTANCE_FORMAT = "distance_format";
    /**
     * Argument key handed to setLoadMoreEnabled in onCreate; absent means further pages may load.
     */
    private static final String SHOW_LOAD_MORE = "show_load_more";
    /**
     * Argument keys for viewType and referenceMode; both default to 0 and come only from the
     * arguments, never from saved state.
     */
    private static final String VIEW_TYPE = "view_type";
    private static final String REFERENCE_MODE = "reference_mode";

    /**
     * Receives plain item clicks through onSnippetClick, after canClick has allowed them.
     */
    public interface ItemClickListener {
        void onItemClick(SnippetListFragment snippetListFragment, OoiSnippet item);
    }

    /**
     * Only reported while item snapping is on, because setItemSnapping(true) attaches
     * recyclerScrollListener and setItemSnapping(false) removes it.
     */
    public interface ItemScrollListener {
        /**
         * Called when scrolling has stopped on an item.
         *
         * @param snippetListFragment the list fragment
         * @param item                the item
         * @param position            the position
         */
        void onItemVisible(SnippetListFragment snippetListFragment, OoiSnippet item, int position);
    }

    /**
     * Called from onItemsLoaded after the refresh spinner has stopped and auto-hide has set the
     * list's visibility, so the listener already sees the final visibility.
     */
    public interface ItemsLoadedListener {
        void onItemsLoaded(SnippetListFragment snippetListFragment, PagerData<OoiSnippet> result);
    }

    /**
     * Host hooks into the selection action mode; onActionItemSelected asks this listener first,
     * and a true result skips every built-in menu handler of the fragment.
     */
    public interface ActionModeListener {
        void onActionModeCreated(androidx.appcompat.view.ActionMode mode);

        void onActionModeDestroyed(androidx.appcompat.view.ActionMode mode);

        boolean onActionItemSelected(SnippetListFragment snippetListFragment, androidx.appcompat.view.ActionMode mode, MenuItem item);
    }

    /**
     * Asked by canClick and canSelect only after itemsClickable or itemsLongClickable is true.
     * Example: with both flags on, a filter whose onLongClick returns false for an item keeps that
     * item from starting a selection, while its plain click still goes through.
     */
    public interface ItemInteractionFilter {
        /**
         * Evaluate whether an item click should be executed.
         *
         * @param snippetListFragment this list fragment
         * @param item                the clicked item
         * @return {@code true} to handle the click, {@code false} to ignore
         */
        boolean onClick(SnippetListFragment snippetListFragment, OoiSnippet item);

        /**
         * Evaluate whether an item long press should be executed.
         *
         * @param snippetListFragment this list fragment
         * @param item                the long pressed item
         * @return {@code true} to handle the long press, {@code false} to ignore
         */
        boolean onLongClick(SnippetListFragment snippetListFragment, OoiSnippet item);
    }

    /**
     * Invoked by onFooterActionClick, the handler that onCreateView gives the adapter footer when
     * enableFooterAction is set.
     */
    public interface FooterActionListener {
        /**
         * Called when the list footer is clicked.
         *
         * @param snippetListFragment the list fragment
         */
        void onFooterAction(SnippetListFragment snippetListFragment);
    }

    /**
     * The click listener.
     */
    @BaseFragment.Delegate
    public ItemClickListener itemClickListener;

    /**
     * The item action listener.
     */
    @BaseFragment.Delegate
    public ActionModeListener actionModeListener;

    /**
     * Gets the first visible item each time a snapping list comes to rest.
     */
    @BaseFragment.Delegate
    public ItemScrollListener itemScrollListener;

    /**
     * The list entries load event listener.
     */
    @BaseFragment.Delegate
    public ItemsLoadedListener loadListener;

    /**
     * The item interaction filter.
     */
    @BaseFragment.Delegate
    public ItemInteractionFilter clickFilter;

    /**
     * Listener for clicks on the list footer.
     */
    @BaseFragment.Delegate
    public FooterActionListener footerActionListener;

    // Configurable

    public boolean autoHideIfEmpty;
    /**
     * One of the LinearLayoutManager orientation constants; setOrientation leaves the field
     * unchanged for any other value.
     */
    public int orientation;
    /**
     * Passed through ItemLayoutUtils.normalizeMode in onCreate and 2 when no source gives one; it
     * picks the grid layout, default paddings, the footer and the item decorations.
     */
    public int mode;
    /**
     * A color resource id, not a color value; 0 leaves the recycler view background alone, and
     * onCreateView resolves any other id before applying it.
     */
    public int backgroundColor;
    /**
     * Color resource id for item backgrounds, handed to the adapter; Builder derives a default for
     * mode 2 when none is set.
     */
    public int itemBackgroundColor;

    /**
     * Gates the carousel: while false, setSnapping only cancels pending steps, and the snap helper
     * and scroll listener stay detached.
     */
    public boolean itemSnappingEnabled;
    /**
     * Whether the five-second auto-advance is running; once the view exists, only setSnapping
     * changes it, and only while item snapping is on.
     */
    public boolean carouselItemSnappingEnabled;
    public boolean nestedScrollingEnabled;

    /**
     * Checked first by canClick and canSelect, and also handed to the adapter in onCreateView.
     */
    public boolean itemsClickable;
    public boolean itemsLongClickable;
    /**
     * When true, setOrientation wraps a vertical list in a SwipeRefreshLayout if the view model
     * reports that this list creates its own data source.
     */
    public boolean swipeToRefresh;
    public boolean enableAds;
    public boolean showSnippetCopyrights;
    public boolean showSnippetTitles;
    /**
     * Saved and restored under the SHOW_AUDIO_GUIDE key and passed as the last adapter argument.
     */
    public boolean showDradeZo;
    public boolean enableFooterAction;
    public boolean showPagerIndicator;
    /**
     * When false, setItemsPaged does not hand section data to the adapter at all.
     */
    public boolean showHeader = true;
    /**
     * Whether the list's filter is on; starts from the builder's showFilter and is switched by
     * the hosting screen with setFilterEnabled.
     */
    public boolean filterEnabled = true;
    public boolean showImages = true;
    public int distanceFormat;
    public int viewType;
    public int referenceMode;
    /**
     * Four item padding values; null makes createAdapter use the default for the card mode.
     */
    public int[] itemPadding;
    /**
     * Four values given to setPaddingRelative as start, top, end and bottom; null uses the mode's
     * default padding.
     */
    public int[] recyclerViewPadding;
    public boolean recyclerViewClipToPadding;
    /**
     * Options for one extra TreeItemAdapter decoration; null adds none.
     */
    public DisplayOptions dividerConfiguration;
    public int[] actionMenus;
    public String[] snippetIdsWithCheckmarkOverlay;

    /**
     * Layout manager state is kept per orientation, so a state saved while horizontal is never
     * restored into a vertical layout and the other way round.
     */
    public Parcelable stateRecyclerViewHorizontal;
    public Parcelable stateRecyclerViewVertical;
    /**
     * At most one Snackbar is kept. Each action dismisses the previous one first, which runs its
     * callback with DISMISS_EVENT_MANUAL and so saves any change it was still holding back.
     */
    public Snackbar snackbar;
    /**
     * Main-thread handler used only for the delayed carousel step; every setSnapping call clears
     * all its callbacks and messages.
     */
    public Handler handler;
    /**
     * Assigned in createViewModel and scoped to this fragment.
     */
    public OoiSnippetViewModel viewModel;
    /**
     * The same set instance goes to TeaserTracker on each updateCheckmarks call; it lives as long
     * as the fragment and is not written to the saved state.
     */
    public final Set<String> selectedIds = new LinkedHashSet<>();
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause; every download
     * event it gets goes to the adapter through setOfflineState.
     */
    public DownloadProgressReceiver offlineListener;
    /**
     * Attached to the recycler view only while item snapping is on; a PagerSnapHelper settles on
     * one item per fling.
     */
    public androidx.recyclerview.widget.PagerSnapHelper snapHelper;
    /**
     * Held in a field so onPause removes the very instance onResume added; a new method reference
     * would not equal the registered one and would stay attached.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;

    /**
     * Reports where a snapping list stopped and restarts the auto-advance countdown, so a manual
     * swipe postpones the next automatic step by the full five seconds.
     */
    public final RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // GridLayoutManager extends LinearLayoutManager, so grid lists pass this cast as well.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // check if the scrolling is done or did generally not scroll at all
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                // Only the first visible position is reported, even when several items are on
                // screen.
                int position = layoutManager.findFirstVisibleItemPosition();

                if (position != RecyclerView.NO_POSITION) {
                    // A null item is neither reported nor does it restart the countdown.
                    OoiSnippet snippet = getListAdapter().getItem(position);

                    if (snippet != null && itemScrollListener != null) {
                        itemScrollListener.onItemVisible(SnippetListFragment.this, snippet, position);

                        // Also runs when an automatic smooth scroll settles; setSnapping first
                        // removes the step scrollToNextItem posted, so exactly one step stays
                        // pending.
                        if (carouselItemSnappingEnabled) {
                            setSnapping(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns a new builder for configuring the fragment.
     */
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns a new builder with the provided configuration.
     */
    @NonNull
    public static Builder newBuilder(Bundle settings) {
        // Builder(Bundle) reads its fields from these settings and keeps a copy of the whole
        // bundle as its extras.
        return new Builder(settings);
    }

    @Override
    public void onSnippetClick(OoiSnippet snippet) {
        // Without a listener the click is dropped; hasSnippetClickHandler lets hosts check for
        // that.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, snippet);
        }
    }

    @NonNull
    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        // Expects exactly one argument, the snippet id as a String; any other argument list yields
        // an empty result.
        List<Pair<View, String>> sharedElements = new ArrayList<>();

        if (getRecyclerView() != null && args != null && args.length == 1 && args[0] instanceof String) {
            String snippetId = (String) args[0];
            // positionOfId gives NO_POSITION when the id is not in the adapter, which also ends in
            // an empty list.
            int position = getListAdapter().positionOfId(snippetId);

            if (position != RecyclerView.NO_POSITION) {
                final RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
                // findViewByPosition only finds laid-out views, so an item scrolled off screen
                // yields no shared elements.
                final View element = layoutManager != null ? layoutManager.findViewByPosition(position) : null;

                if (element != null) {
                    // Each of the two views is added only if it exists in the item layout and
                    // carries a transition name, so the result holds zero, one or two pairs.
                    View imageView = element.findViewById(R.id.image);

                    if (imageView != null) {
                        String transitionName = androidx.core.view.ViewCompat.getTransitionName(imageView);

                        if (transitionName != null) {
                            sharedElements.add(Pair.create(imageView, transitionName));
                        }
                    }

                    View titleImage = element.findViewById(R.id.image_category);

                    if (titleImage != null) {
                        String transitionTitle = androidx.core.view.ViewCompat.getTransitionName(titleImage);

                        if (transitionTitle != null) {
                            sharedElements.add(Pair.create(titleImage, transitionTitle));
                        }
                    }
                }
            }
        }

        return sharedElements;
    }

    @Override
    public boolean onActionItemSelected(androidx.appcompat.view.ActionMode mode, MenuItem menuItem) {
        // The host listener gets the first chance; only a false answer lets the built-in actions
        // below run.
        if (actionModeListener != null) {
            // Try custom impl first
            boolean handled = actionModeListener.onActionItemSelected(this, mode, menuItem);

            if (handled) {
                return true;
            }
        }

        // Restore removes the selected items from the visible list at once and keeps the change
        // pending until the Snackbar closes.
        if (menuItem.getItemId() == R.id.item_restore) {
            // Dismissing here runs the old Snackbar's callback, which saves the change it held
            // before a new one starts.
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            View contentView = getView();
            // Without a view no Snackbar can be shown, so the action is declined and the selection
            // stays as it is.
            if (contentView == null) {
                return false;
            }

            List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

            // The new list is the adapter's items minus the selected ones; for example 10 items
            // with 3 selected leave 7 for setListData.
            List<OoiSnippet> newItems = getListAdapter().getItems();
            newItems.removeAll(selectedItems);

            getListAdapter().clearSelection();
            getActionViewModel().setListData(newItems);

            // The plural message counts the selected items, and the undo action calls
            // onRestoreUndo.
            snackbar = Snackbar.make(contentView, TextFormatter.formatPlural(
                    getContext(), R.plurals.message_restored_entry_quantity, selectedItems.size()).build(), Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, this::onRestoreUndo)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);

                            // Only the undo action skips saving; timeout, swipe, a manual dismiss
                            // or being replaced by another Snackbar all save with RESTORE.
                            if (event != DISMISS_EVENT_ACTION) {
                                getActionViewModel().save(PagedLiveData.Action.RESTORE);
                            }
                        }
                    });

            // Text and action both use the white color resource.
            LayoutHelper.setSnackbarColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
            return true;
        } else if (menuItem.getItemId() == R.id.item_delete) {
            // Same as in restore: the old Snackbar's pending change is saved before this one
            // starts.
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            View contentView = getView();
            if (contentView == null) {
                return false;
            }

            List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();
            List<OoiSnippet> keptItems = new ArrayList<>();

            // Every selected item is tracked with its type, including buddies that are then kept.
            for (OoiSnippet snippet : selectedItems) {
                // Only BUDDY_BEACON items can be held back; items of every other type stay in the
                // removal.
                if (OoiUtilsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                    // Assumes that a BUDDY_BEACON snippet carries PelvaNixSnippetData with a
                    // beacon and a message.
                    Buddy buddy = ((PelvaNixSnippetData) ((OtherSnippet) snippet).getData()).getPelvaNix().getMessage().getBuddy();
                    if (buddy != null && !buddy.canUnfollowBuddyUser()) {
                        // Buddies that cannot be unfollowed are not deleted
                        keptItems.add(snippet);
                    }
                }
                Analytics.trackButtonPress("delete", snippet.getType());
            }

            if (!keptItems.isEmpty()) {
                // Example: 4 selected with 1 buddy that cannot be unfollowed leave 3 to remove,
                // and the Snackbar counts 3.
                selectedItems.removeAll(keptItems);
            }

            List<OoiSnippet> newItems = getListAdapter().getItems();

            // The data source is read back from the arguments because the fragment keeps no field
            // for it.
            OoiDataSource dataSource = getArguments() != null
                    ? getArguments().getParcelable(OOI_DATA_SOURCE)
                    : null;

            // Downloaded content (offline maps, or a repository query on the offline repository)
            // asks for confirmation first. The removal then runs in onClick under the tag
            // "delete_from_device". The cast assumes that a REPOSITORY_QUERY source is a
            // QuerySource.
            if (dataSource != null && (dataSource.getType() == OoiDataSource.DataSourceType.OFFLINE_MAPS ||
                    (dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY &&
                            ((QuerySource) dataSource).getRepositoryQuery().getType() == Repository.Type.OFFLINE))) {
                // Nothing is removed and the selection is not cleared yet, so onClick can read the
                // selected items when OK is pressed.
                AlertDialogFragment dialog = AlertDialogFragment.builder()
                        .setMessage(getString(R.string.remove_confirm_downloadedcontent))
                        .setPositiveButton(getString(R.string.ok))
                        .setNegativeButton(getString(R.string.cancel))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .build();
                showDialogIfAbsent(dialog, "delete_from_device");
            } else {
                // Other sources remove at once and keep the change pending until the Snackbar
                // closes, as restore does.
                newItems.removeAll(selectedItems);

                getListAdapter().clearSelection();
                getActionViewModel().setListData(newItems);

                snackbar = Snackbar.make(
                        contentView,
                        TextFormatter.formatPlural(requireContext(),
                                R.plurals.message_removed_entry_quantity, selectedItems.size()).build(),
                        Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_undo, this::onRemoveUndo)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);

                                // Any dismissal other than undo saves with saveNoAction; undo
                                // calls onRemoveUndo instead.
                                if (event != DISMISS_EVENT_ACTION) {
                                    getActionViewModel().saveNoAction();
                                }
                            }
                        });
                LayoutHelper.setSnackbarColors(snackbar, R.color.oa_white, R.color.oa_white);
                snackbar.show();
            }

            return true;
        } else if (menuItem.getItemId() == R.id.item_remove_from_account) {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            View contentView = getView();
            if (contentView == null) {
                return false;
            }

            List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();
            // A null list declines the action; an empty list still opens the dialog.
            if (selectedItems == null) {
                return false;
            }

            // This branch only asks for confirmation. The deletion runs in onClick under
            // the tag "remove_from_account".
            AlertDialogFragment dialog = AlertDialogFragment.builder()
                    .setMessage(getString(R.string.delete_confirm_downloadedcontent))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                    .build();
            showDialogIfAbsent(dialog, "remove_from_account");
            return true;
        } else if (menuItem.getItemId() == R.id.item_bookmark) {
            // Bookmark filters the selection to supported types and hands the rest to a sign-in
            // check before any sheet opens.
            final List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

            if (selectedItems == null) {
                return false;
            }

            // Remove all unsupported types
            List<OoiSnippet> allowedItems = new ArrayList<>();

            // Fourteen types are excluded here. Example: selecting two items of other types and
            // one IMAGE keeps the two, shows the error toast once and bookmarks only those two.
            for (OoiSnippet item : selectedItems) {
                if (item.getType() != OoiType.ACCESSIBILITY_REPORT
                        && item.getType() != OoiType.AVALANCHE_REPORT
                        && item.getType() != OoiType.BASKET
                        && item.getType() != OoiType.CHALLENGE
                        && item.getType() != OoiType.CUSTOM_PAGE
                        && item.getType() != OoiType.GUIDE
                        && item.getType() != OoiType.OTHER
                        && item.getType() != OoiType.IMAGE
                        && item.getType() != OoiType.KNOWLEDGE_PAGE
                        && item.getType() != OoiType.LANDING_PAGE
                        && item.getType() != OoiType.ORGANIZATION
                        && item.getType() != OoiType.REGION
                        && item.getType() != OoiType.COMMENT
                        && item.getType() != OoiType.USER
                ) {
                    allowedItems.add(item);
                }
            }

            // One toast reports that items were dropped; the allowed items still go on.
            if (allowedItems.size() < selectedItems.size()) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.alert_add_selection_to_list_error), Toast.LENGTH_LONG).show();
                }
            }

            // The selection is cleared before the sign-in check, so it is gone whichever way that
            // check ends.
            getListAdapter().clearSelection();

            if (!allowedItems.isEmpty()) {
                // The callback passes true to open the bookmark sheet or false to show the login
                // screen, through onBookmarkConfirmed; nothing is observed when every item was
                // excluded.
                MembershipGates.observeUserPresence(SnippetListFragment.this,
                        isConfirmed -> onBookmarkConfirmed(allowedItems, isConfirmed));
            }
            return true;
        } else if (menuItem.getItemId() == R.id.item_download) {
            List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

            if (selectedItems == null) {
                return false;
            }

            // Only IMAGE snippets are passed on; the dialog still opens when none was selected,
            // with an empty id list.
            List<ImageSnippet> imageSnippets = new ArrayList<>();
            for (OoiSnippet snippet : selectedItems) {
                if (snippet.getType() == OoiType.IMAGE) {
                    imageSnippets.add((ImageSnippet) snippet);
                }
            }

            // The dialog's class name serves as its tag, so showDialogIfAbsent does not stack a
            // second download dialog.
            showDialogIfAbsent(ImageDownloadDialog.newInstance(CollectionUtils.asIdList(imageSnippets)),
                    ImageDownloadDialog.class.getName());

            getListAdapter().clearSelection();
            return true;
        } else if (menuItem.getItemId() == R.id.item_pause_watching) {
            final List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();
            if (selectedItems == null) {
                return false;
            }

            // Ids of all selected items, whatever their type, are paused in PelvaNixPreferences.
            List<String> ids = CollectionUtils.asIdList(selectedItems);
            new PelvaNixPreferences(requireContext()).pauseWatching(ids);

            getListAdapter().clearSelection();
            return true;
        } else if (menuItem.getItemId() == R.id.item_start_watching) {
            final List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();
            if (selectedItems == null) {
                return false;
            }

            // Ids of all selected items go back to being watched, the counterpart of the pause
            // action above.
            List<String> ids = CollectionUtils.asIdList(selectedItems);
            new PelvaNixPreferences(requireContext()).resumeWatching(ids);

            getListAdapter().clearSelection();
            return true;
        } else if (menuItem.getItemId() == R.id.item_select_all) {
            // Select all keeps the action mode open and reports the item as handled.
            getListAdapter().selectAll();
            return true;
        } else if (menuItem.getItemId() == R.id.item_rename) {
            final List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

            // More than one selected item declines the rename and leaves the menu item unhandled.
            if (selectedItems == null || selectedItems.size() > 1) {
                return false;
            }

            // The dialog asks for text; onClick under the tag rename_map applies it only to an
            // offline map.
            AlertDialogFragment dialog = AlertDialogFragment.builder()
                    .setMessage(getString(R.string.settings_title_offline_map))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                    .setTextInput(true)
                    .build();
            showDialogIfAbsent(dialog, "rename_map");
            return true;
        }

        // Menu items matched by no branch return false so the caller may handle them.
        return false;
    }

    /**
     * One carousel step: moves to the item after the first visible one, or back to the start after
     * the last, then schedules the next step through setSnapping.
     */
    public final void scrollToNextItem() {
        RecyclerView view = getRecyclerView();
        PagingRecyclerViewAdapter<OoiSnippet> adapter = getListAdapter();

        if (view == null || adapter == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

        // check if the list uses linear layout manager, since this animation only supports this
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        // get the next position from the current scroll position
        int position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() + 1;

        if (position == RecyclerView.NO_POSITION) {
            // For now ignore if no next position can be found.
            // Do not show any animation.
            return;
        }
        // Wraps back to the start once the next position reaches itemCount. With 5 items,
        // stepping from index 4 gives 5, which equals 5, so the list jumps back to 0.
        if (position >= adapter.getItemCount()) {
            // scroll back to the initial position if no next position is available
            view.scrollToPosition(0);
        } else {
            // Normal steps scroll smoothly; the jump back to 0 is immediate.
            view.smoothScrollToPosition(position);
        }
        // Re-arming here repeats the steps every five seconds until setSnapping(false) or
        // onDestroyView clears the handler; with item snapping off it only cancels.
        setSnapping(true);
    }

    /**
     * Set by the host once the list has been shown; until then selections may arrive before the
     * list can take them.
     */
    public boolean isReady;

    /**
     * The snippet the host last marked as selected, or null.
     */
    @Nullable
    private OoiSnippet selectedSnippet;

    /**
     * True while the selection (action) mode of the list is active.
     */
    private boolean selectionActive;

    public boolean isSelectionActive() {
        return selectionActive;
    }

    /**
     * Whether the snippet is selected in the selection mode.
     */
    public boolean isSelected(@NonNull OoiSnippet snippet) {
        // False while the adapter does not exist yet.
        SnippetAdapter adapter = getListAdapter();
        return adapter != null && adapter.isSelected(snippet);
    }

    /**
     * The snippets the list currently holds, in list order.
     */
    @NonNull
    public List<OoiSnippet> getSnippets() {
        SnippetAdapter adapter = getListAdapter();
        // Returns a new empty list before the adapter exists, otherwise whatever list the adapter
        // hands out.
        return adapter != null ? adapter.getItems() : new ArrayList<>();
    }

    /**
     * Marks the snippet as selected and scrolls it into view; null clears the selection.
     */
    public void setSelectedSnippet(@Nullable OoiSnippet snippet) {
        setSelectedSnippet(snippet, true);
    }

    /**
     * Marks the snippet as selected and scrolls it into view, smoothly when smoothScroll is set.
     * A null snippet clears the selection and leaves the list where it is.
     */
    public void setSelectedSnippet(@Nullable OoiSnippet snippet, boolean smoothScroll) {
        // The selection is stored even when the list cannot scroll yet; scrollToSnippet then
        // simply returns.
        selectedSnippet = snippet;
        if (snippet != null) {
            scrollToSnippet(snippet, smoothScroll);
        }
    }

    /**
     * Brings the snippet into view at once, without animation.
     */
    public void highlightSnippet(@NonNull OoiSnippet snippet) {
        // Unlike setSelectedSnippet it does not change which snippet counts as selected.
        scrollToSnippet(snippet, false);
    }

    /**
     * Whether a host handles item clicks; without one a click does nothing.
     */
    public boolean hasSnippetClickHandler() {
        return itemClickListener != null;
    }

    /**
     * Whether the snippet (compared by id) is the one last marked as selected.
     */
    public boolean isCurrentSnippet(@NonNull OoiSnippet snippet) {
        // Example: a selected snippet with id a matches any snippet whose id is a, even a
        // different object; a selected snippet without an id matches nothing.
        return selectedSnippet != null && selectedSnippet.getId() != null
                && selectedSnippet.getId().equals(snippet.getId());
    }

    /**
     * Opens the detail screen of the snippet.
     */
    public void openSnippetDetails(@NonNull OoiSnippet snippet) {
        // Navigation goes through OoiNavigator with this fragment as origin.
        OoiNavigator.openSnippet(this, snippet);
    }

    /**
     * Linear search by id over all adapter positions; the first match wins, items without an id
     * are skipped, and no match leaves the list where it is.
     */
    private void scrollToSnippet(@NonNull OoiSnippet snippet, boolean smoothScroll) {
        RecyclerView recyclerView = getRecyclerView();
        SnippetAdapter adapter = getListAdapter();
        if (recyclerView == null || adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            OoiSnippet item = adapter.getItem(position);
            if (item != null && item.getId() != null && item.getId().equals(snippet.getId())) {
                if (smoothScroll) {
                    recyclerView.smoothScrollToPosition(position);
                } else {
                    recyclerView.scrollToPosition(position);
                }
                return;
            }
        }
    }

    public void refreshItems() {
        getListAdapter().finishActionMode();
    }

    @NonNull
    @Override
    public RecyclerView.LayoutManager createLayoutManager(@NonNull Context context) {
        // A fixed column count from Builder wins over the mode, but only in a vertical list; a
        // horizontal list with columns set falls through to the mode rules.
        int fixedColumns = getArguments() != null ? getArguments().getInt(COLUMNS, 0) : 0;
        if (fixedColumns > 0 && orientation == LinearLayoutManager.VERTICAL) {
            return createGridLayoutManager(context, fixedColumns);
        }

        // Modes 4 and 16 in a vertical list fit as many columns as the screen width allows.
        if (mode == 4 || mode == 16) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Create grid layout manager
                ViewGroup.LayoutParams layoutParams = ItemLayoutUtils.getItemLayoutParams(context, mode);
                // The side margins are the first and third values of the mode's recycler view
                // padding.
                int[] padding = ItemLayoutUtils.getRecyclerViewPadding(context, mode);
                int widthMargin = padding[0] + padding[2];

                // Example: a 1080 px screen, 16 px padding on each side and 300 px items give
                // widthMargin 32, columnWidth 332, screenWidth 1048 and floor(1048 / 332) = 3
                // columns.
                float columnWidth = layoutParams.width + widthMargin;
                float screenWidth = getResources().getDisplayMetrics().widthPixels - widthMargin;
                // The font scale is read with a NaN default; NaN > 1 is false, so an unreadable
                // setting keeps the computed count.
                float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, Float.NaN);
                // Mode 16 drops to one column when the font scale is above 1; mode 4 ignores the
                // font scale. The count has to be at least 1, as GridLayoutManager needs at least
                // one span.
                int columns =
                        mode == 16 && fontScale > 1
                                ? 1 // If the font scale is higher only 1 column should be shown
                                : (int) Math.floor(screenWidth / columnWidth);

                return createGridLayoutManager(context, columns);
            }
        }

        // Every other combination uses the base class layout manager.
        return super.createLayoutManager(context);
    }

    /**
     * Shared by the fixed-column and computed-column paths.
     */
    private GridLayoutManager createGridLayoutManager(@NonNull Context context, int columns) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Utility rows span all columns
                return getListAdapter().getItemViewType(position) < 0 ? columns : 1;
            }
        });

        return layoutManager;
    }

    @Override
    public SnippetAdapter createAdapter() {
        // A local copy, so the field stays null and keeps meaning use the default.
        int[] itemPadding = this.itemPadding;
        int cardType = getArguments() != null ? getArguments().getInt(CARD_TYPE, -1) : -1;
        // Example: mode 2 with CARD_TYPE 5 draws the cards of mode 5, while layout manager,
        // recycler padding and decorations still follow mode 2.
        int cardMode = cardType >= 0 ? cardType : mode;

        // Without explicit padding, the default item padding for the cards is used.
        if (itemPadding == null) {
            // The default item padding follows the card mode, not the list mode.
            itemPadding = ItemLayoutUtils.getItemPadding(requireContext(), cardMode);
        }

        // The int and boolean settings are passed by value, so later changes to these fields do
        // not reach this adapter.
        SnippetAdapter adapter = new SnippetAdapter(this, cardMode, itemBackgroundColor,
                showSnippetCopyrights, showSnippetTitles,
                itemPadding, actionMenus, showDradeZo);
        int maxItemNumber = -1;

        if (getArguments() != null) {
            maxItemNumber = getArguments().getInt(MAX_VISIBLE_ITEMS, -1);
        }

        // 0 still caps the adapter; only negative values, such as the Builder default of -1, skip
        // setMaxItems.
        if (maxItemNumber >= 0) {
            adapter.setMaxItems(maxItemNumber);
        }

        return adapter;
    }

    public int getMode() {
        return mode;
    }

    public boolean isLoadingMore() {
        return getListAdapter() != null &&
                getListAdapter().isActionModeActive();
    }

    /**
     * Undo only pauses the data source; the Snackbar callback sees DISMISS_EVENT_ACTION and skips
     * saving, so the pending restore is not written.
     */
    public final void onRestoreUndo(View view) {
        getActionViewModel().pauseDataSource();
    }

    /**
     * Undo for a removal; the callback then skips saveNoAction.
     */
    public final void onRemoveUndo(View view) {
        getActionViewModel().pauseDataSource();
    }

    /**
     * Callback of the sign-in check started by the bookmark menu; it returns null in place of a
     * Unit value.
     */
    public final Unit onBookmarkConfirmed(List<OoiSnippet> allowedItems, Boolean confirmed) {
        if (confirmed) {
            List<String> ids = CollectionUtils.asIdList(allowedItems);
            BookmarkBottomSheet sheet = BookmarkBottomSheet.newInstanceFromIds(ids);

            // The sheet's tag is the BOOKMARK action name, so showDialogIfAbsent does not open a
            // second one under that tag.
            showDialogIfAbsent(sheet, OoiAction.BOOKMARK.name());
        } else {
            OoiNavigator.showLogin(SnippetListFragment.this);
        }
        return null;
    }

    /**
     * Target of the Snackbar action after a basket bookmark; opens the basket's detail.
     */
    public final void onBasketListClick(BasketSnippet basket, View view) {
        OoiNavigator.showSnippetDetail(this, basket, null);
    }

    /**
     * Undo for device deletion; OfflineMapsManager.delete already ran in onClick before this
     * Snackbar appeared, and undo only pauses the data source and skips saveNoAction.
     */
    public final void onDeleteUndo(View view) {
        getActionViewModel().pauseDataSource();
    }

    public final void onFooterActionClick(View view) {
        if (footerActionListener != null) {
            footerActionListener.onFooterAction(this);
        }
    }

    /**
     * Called by the ViewTreeObserver on scroll changes while the fragment is resumed, so checkmark
     * tracking follows scrolling.
     */
    public final void onScrollChanged() {
        updateCheckmarks();
    }

    /**
     * Swipe-to-refresh entry point; onItemsLoaded stops the spinner when new data arrives.
     */
    public final void onRefresh() {
        getActionViewModel().refreshDataSource();
    }

    @NonNull
    @Override
    public OoiActionViewModel<OoiSnippet> createViewModel() {
        // ViewModelProvider(this) scopes the model to this fragment, so it outlives configuration
        // changes together with it; the field keeps the typed reference.
        return viewModel = new ViewModelProvider(this).get(OoiSnippetViewModel.class);
    }

    /**
     * Enables or disables scrolling to the next item after a delay. Has no effect unless
     * item snapping is enabled.
     *
     * @param enabled enabled
     */
    public void setSnapping(boolean enabled) {
        // All pending steps are cancelled first, even when snapping is off, so disabling never
        // leaves a late scrollToNextItem queued.
        handler.removeCallbacksAndMessages(null);

        // Without item snapping the carousel flag keeps its old value and nothing is scheduled.
        if (!itemSnappingEnabled) {
            return;
        }

        carouselItemSnappingEnabled = enabled;

        if (enabled) {
            // Scroll to the next item after five seconds
            handler.postDelayed(this::scrollToNextItem, 5_000);
        }
    }

    @Override
    public void onSnippetAction(OoiSnippet snippet, SnippetAction action) {
        // The action goes to OoiListActions together with the view model and this fragment.
        OoiListActions.startAction(getActionViewModel(), this, snippet, action);
    }

    /**
     * Passes the items to the adapter and scrolls to the top if the list was not scrolled yet.
     *
     * @param items items
     */
    public void setItems(List<OoiSnippet> items) {
        // Needs the view: the recycler view is used below without a null check.
        RecyclerView recyclerView = getRecyclerView();
        // canScrollVertically(-1) is true when the list can still move up, that is when it was
        // scrolled down; it is read before the adapter changes the content.
        boolean hasScrolledPixels = recyclerView.canScrollVertically(-1);

        SnippetAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.setHighlightedSnippets(items);

            // Only an unscrolled list getting non-empty items is pinned to the top; a position the
            // user scrolled to is left alone.
            if (!hasScrolledPixels && items != null && items.size() > 0) {
                  recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Passes the paged data to the adapter and scrolls to the top if the list was not scrolled yet.
     *
     * @param data data
     */
    public void setItemsPaged(PagingRecyclerViewAdapter.SectionProvider<OoiSnippet> data) {
        RecyclerView recyclerView = getRecyclerView();
        boolean hasScrolledPixels = recyclerView.canScrollVertically(-1);

        SnippetAdapter adapter = getListAdapter();
        if (adapter != null) {
            // With headers off the paged data is not given to the adapter.
            if (showHeader) {
                adapter.setItemListener(data);
            }

            // Scrolls to the top only when the list was not scrolled and the first row has view
            // type -4.
            if (!hasScrolledPixels && adapter.getItemViewType(0) == -4) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onCreateActionMode(androidx.appcompat.view.ActionMode mode) {
        // Starting a selection dismisses the Snackbar, whose callback saves any pending change;
        // the field keeps the old object until the next action replaces it.
        selectionActive = true;
        if (snackbar != null) {
            snackbar.dismiss();
        }

        if (actionModeListener != null) {
            actionModeListener.onActionModeCreated(mode);
        }
    }

    /**
     * Enable or disable snapping for snippets.
     *
     * @param enabled enabled
     */
    public void setItemSnapping(boolean enabled) {
        // Turning on attaches the pager snap helper, attaches recyclerScrollListener and passes
        // true to setPagingEnabled; turning off undoes all three.
        itemSnappingEnabled = enabled;

        if (enabled) {
            snapHelper.attachToRecyclerView(getRecyclerView());
            // Removing before adding means repeated calls still leave exactly one listener.
            getRecyclerView().removeOnScrollListener(recyclerScrollListener);
            getRecyclerView().addOnScrollListener(recyclerScrollListener);

            setPagingEnabled(true);
        } else {
            snapHelper.attachToRecyclerView(null);
            getRecyclerView().removeOnScrollListener(recyclerScrollListener);

            setPagingEnabled(false);
        }
    }

    /**
     * Switches the layout manager orientation and reworks the view tree: horizontal lists wrap
     * their content height and leave any SwipeRefreshLayout, vertical lists fill the parent and
     * may get one.
     */
    public final void setOrientation(int orientation) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            this.orientation = orientation;

            RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();

            // GridLayoutManager extends LinearLayoutManager, so grid lists take this branch too;
            // both managers use the same orientation constants.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            }

            RecyclerView view = getRecyclerView();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // A horizontal row is as high as its items instead of filling the parent.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);

            // Check for SwipeRefreshLayout parent
            if (view.getParent() instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout layout = (SwipeRefreshLayout) view.getParent();
                layout.removeView(view);
                getContainerView().removeView(layout);
                // Index 0 puts it first in drawing order, beneath any sibling views of the
                // container.
                getContainerView().addView(view, 0, layoutParams);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            this.orientation = orientation;

            RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();

            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            }

            RecyclerView view = getRecyclerView();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);

            // Check for SwipeRefreshLayout
            if (swipeToRefresh &&
                    getActionViewModel().shouldCreateDataSource(getArguments())) {
                SwipeRefreshLayout layout = new SwipeRefreshLayout(requireContext());
                layout.setDistanceToTriggerSync(600);
                layout.setOnRefreshListener(this::onRefresh);
                getContainerView().removeView(view);
                layout.addView(view, layoutParams);
                // The refresh layout takes index 0 in the container, beneath its siblings, with
                // the same layout params as the list.
                getContainerView().addView(layout, 0, layoutParams);
            }
        }
    }

    @Override
    public boolean canSelect(OoiSnippet item) {
        // Long clicks need itemsLongClickable and, when a filter is set, its approval.
        if (!itemsLongClickable || (clickFilter != null && !clickFilter.onLongClick(SnippetListFragment.this, item))) {
            return false;
        }
        return true;
    }

    public final void updateCheckmarks() {
        RecyclerView recyclerView = getRecyclerView();
        SnippetAdapter adapter = getListAdapter();

        // Runs after loads, updates and scrolls, each time with the same recycler view, adapter
        // and id set.
        TeaserTracker.trackVisibleTeasers(recyclerView, adapter, selectedIds);
    }

    /**
     * Stores the layout manager state in the slot of the current orientation; onSaveInstanceState
     * calls it before writing the slots.
     */
    public final void saveScrollState() {
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            Parcelable state = getRecyclerView().getLayoutManager().onSaveInstanceState();

            if (orientation == LinearLayoutManager.HORIZONTAL) {
                stateRecyclerViewHorizontal = state;
            } else {
                stateRecyclerViewVertical = state;
            }
        }
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        selectionActive = false;
        if (actionModeListener != null) {
            actionModeListener.onActionModeDestroyed(mode);
        }
    }

    @Override
    public void onItemsLoaded(PagerData<OoiSnippet> items) {
        // The spinner exists only when the list sits in a SwipeRefreshLayout, which setOrientation
        // adds for vertical lists.
        if (getRecyclerView() != null && getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
            // Stop refresh progress animation
            ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
        }

        if (getView() != null && autoHideIfEmpty) {
            // Auto hide/show the list if there are no items
            if (items.getAllElements().isEmpty()) {
                getView().setVisibility(View.GONE);
            } else {
                getView().setVisibility(View.VISIBLE);
            }
        }

        if (loadListener != null) {
            loadListener.onItemsLoaded(this, items);
        }

        // Tracking runs last, after the host listener has seen the load.
        updateCheckmarks();
    }

    @Override
    public boolean canClick(OoiSnippet item) {
        // Clicks need itemsClickable and, when a filter is set, its approval; for example
        // itemsClickable true with a filter returning false ignores the click.
        if (!itemsClickable || (clickFilter != null && !clickFilter.onClick(SnippetListFragment.this, item))) {
            return false;
        }
        return true;
    }

    @Override
    public void restoreScrollState() {
        // A stored state is applied only when it was saved for the current orientation; otherwise
        // the layout manager keeps its position.
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            if (orientation == LinearLayoutManager.HORIZONTAL && stateRecyclerViewHorizontal != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(stateRecyclerViewHorizontal);
            } else if (orientation == LinearLayoutManager.VERTICAL && stateRecyclerViewVertical != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(stateRecyclerViewVertical);
            }
        }
    }

    /**
     * Runs the confirmed step of the dialogs opened from the action menu; the dialog tag picks the
     * action, and any button but the positive one does nothing. The selection is still in the
     * adapter because those menu branches did not clear it.
     */
    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        if ("rename_map".equals(fragment.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

                if (selectedItems == null) {
                    return;
                }

                // Only the first selected item is renamed.
                OoiSnippet snippet = selectedItems.get(0);
                if (!(snippet instanceof OtherSnippet)) {
                    return;
                }

                String newName = fragment.getTextInputValue();
                boolean isOfflineMap = OoiUtilsKt.isOtherOfType(snippet, OtherSnippetData.Type.OFFLINE_MAP);
                // A null text or an item that is not an offline map ends without any change.
                if (newName == null || !isOfflineMap) {
                    return;
                }

                getActionViewModel().renameOfflineMap((OtherSnippet) snippet, newName);

                getListAdapter().clearSelection();
                // The adapter's current items are sent again so the list shows the new name.
                getActionViewModel().setListData(getListAdapter().getItems());
            }
        } else if ("delete_from_device".equals(fragment.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

                if (selectedItems == null) {
                    return;
                }

                List<OoiSnippet> newItems = getListAdapter().getItems();
                List<String> offlineIds = new ArrayList<>();

                // Offline map snippets use their own id; every other item is mapped to its offline
                // id by OfflineMapsLiveData.offlineIdFor.
                for (OoiSnippet snippet : selectedItems) {
                    if (snippet.getType() == OoiType.OTHER && (OoiUtilsKt.isOtherOfType(snippet, OtherSnippetData.Type.OFFLINE_MAP))) {
                        offlineIds.add(snippet.getId());
                    } else {
                        offlineIds.add(OfflineMapsLiveData.offlineIdFor(requireContext(), snippet.getId()));
                    }
                }

                // The deletion runs now, before the Snackbar is shown.
                OfflineMapsManager.delete(requireContext(), offlineIds);

                // The remaining items are computed on a copy of the item list.
                List<OoiSnippet> remaining = new ArrayList<>(newItems);
                remaining.removeAll(selectedItems);

                getListAdapter().clearSelection();
                getActionViewModel().setListData(remaining);

                // Deletion and list update have already happened; only the Snackbar needs the
                // view.
                View contentView = getView();
                if (contentView == null) {
                    return;
                }

                snackbar = Snackbar.make(contentView, TextFormatter.formatPlural(
                                requireContext(), R.plurals.message_removed_entry_quantity, selectedItems.size()).build(),
                        Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_undo, this::onDeleteUndo)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);

                                // Any dismissal other than undo saves with saveNoAction; undo
                                // calls onDeleteUndo.
                                if (event != DISMISS_EVENT_ACTION) {
                                    getActionViewModel().saveNoAction();
                                }
                            }
                        });
                LayoutHelper.setSnackbarColors(snackbar, R.color.oa_white, R.color.oa_white);
                snackbar.show();
            }
        } else if ("remove_from_account".equals(fragment.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                List<OoiSnippet> selectedItems = getListAdapter().getSelectedItems();

                if (selectedItems == null) {
                    return;
                }

                List<OoiSnippet> newItems = getListAdapter().getItems();
                List<String> realOfflineIds = new ArrayList<>();
                List<String> ooiIds = new ArrayList<>();

                // Offline map items are removed by their own ids, all other items by their snippet
                // ids through deleteOfflineMapsByOoiIds.
                for (OoiSnippet snippet : selectedItems) {
                    if (snippet.getType() == OoiType.OTHER && (OoiUtilsKt.isOtherOfType(snippet, OtherSnippetData.Type.OFFLINE_MAP))) {
                        realOfflineIds.add(snippet.getId());
                    } else {
                        ooiIds.add(snippet.getId());
                    }
                }

                // Each view model call runs only when its id list has entries.
                if (!realOfflineIds.isEmpty()) {
                    getActionViewModel().deleteOfflineMaps(realOfflineIds);
                }

                if (!ooiIds.isEmpty()) {
                    getActionViewModel().deleteOfflineMapsByOoiIds(ooiIds);
                }

                // This branch removes at once and shows no Snackbar, so there is no undo.
                newItems.removeAll(selectedItems);

                getListAdapter().clearSelection();
                getActionViewModel().setListData(newItems);
            }
        }
    }

    @Override
    public void onItemsUpdated(List<OoiSnippet> items) {
        // Tracking is refreshed after the base class has taken the new items.
        super.onItemsUpdated(items);

        updateCheckmarks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default configuration
        handler = new Handler(Looper.getMainLooper());
        // Handler and snap helper exist from onCreate on, before onCreateView calls
        // setItemSnapping and setSnapping.
        snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
        orientation = LinearLayoutManager.VERTICAL;
        nestedScrollingEnabled = true;
        itemsClickable = true;
        itemsLongClickable = true;
        showSnippetTitles = true;
        showSnippetCopyrights = true;
        showDradeZo = false;
        backgroundColor = 0;
        itemBackgroundColor = 0;

        Bundle arguments = getArguments();
        // These settings always come from the arguments, also after recreation, because
        // onSaveInstanceState does not write them; a missing bundle gives their defaults.
        enableAds = arguments == null || arguments.getBoolean(ENABLE_ADS, true);
        enableFooterAction = arguments != null && arguments.getBoolean(ENABLE_FOOTER_ACTION, false);
        recyclerViewClipToPadding = false;
        showPagerIndicator = arguments != null && arguments.getBoolean(SHOW_PAGER_INDICATOR);
        showHeader = arguments == null || arguments.getBoolean(SHOW_HEADER, true);
        filterEnabled = arguments == null || arguments.getBoolean(SHOW_FILTER, true);
        showImages = arguments == null || arguments.getBoolean(SHOW_IMAGES, true);
        distanceFormat = arguments != null ? arguments.getInt(DISTANCE_FORMAT, 0) : 0;
        viewType = arguments != null ? arguments.getInt(VIEW_TYPE, 0) : 0;
        referenceMode = arguments != null ? arguments.getInt(REFERENCE_MODE, 0) : 0;
        // Without "load more" only the first page is shown: the list asks for no further pages.
        setLoadMoreEnabled(arguments == null || arguments.getBoolean(SHOW_LOAD_MORE, true));

        // Saved state wins over the arguments for every key it holds; the arguments are not read
        // in this branch for those keys.
        if (savedInstanceState != null) {
            autoHideIfEmpty = savedInstanceState.getBoolean(AUTO_HIDE_IF_EMPTY, false);
            orientation = savedInstanceState.getInt(ORIENTATION, LinearLayoutManager.VERTICAL);
            // Mode falls back to 2 and is normalized below, whichever source it came from.
            mode = savedInstanceState.getInt(LIST_MODE, 2);
            backgroundColor = savedInstanceState.getInt(BACKGROUND_COLOR, 0);
            itemBackgroundColor = savedInstanceState.getInt(ITEM_BACKGROUND_COLOR, 0);
            itemSnappingEnabled = savedInstanceState.getBoolean(ITEM_SNAPPING_ENABLED, false);
            carouselItemSnappingEnabled = savedInstanceState.getBoolean(CAROUSEL_ITEM_SNAPPING_ENABLED, false);
            nestedScrollingEnabled = savedInstanceState.getBoolean(NESTED_SCROLLING_ENABLED, true);
            itemsClickable = savedInstanceState.getBoolean(ITEMS_CLICKABLE, true);
            itemsLongClickable = savedInstanceState.getBoolean(ITEMS_LONG_CLICKABLE, true);
            swipeToRefresh = savedInstanceState.getBoolean(SWIPE_TO_REFRESH, true);
            stateRecyclerViewHorizontal = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW_HORIZONTAL);
            stateRecyclerViewVertical = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW_VERTICAL);
            itemPadding = savedInstanceState.getIntArray(ITEM_PADDING);
            recyclerViewPadding = savedInstanceState.getIntArray(RECYCLERVIEW_PADDING);
            recyclerViewClipToPadding = savedInstanceState.getBoolean(RECYCLERVIEW_CLIP_TO_PADDING, false);
            dividerConfiguration = savedInstanceState.getParcelable(DIVIDER_CONFIGURATION);
            actionMenus = savedInstanceState.getIntArray(ACTION_MENUS);
            // No defaults are given because onSaveInstanceState always writes these three
            // booleans.
            showSnippetCopyrights = savedInstanceState.getBoolean(SHOW_SNIPPET_COPYRIGHTS);
            showSnippetTitles = savedInstanceState.getBoolean(SHOW_SNIPPET_TITLES);
            showDradeZo = savedInstanceState.getBoolean(SHOW_AUDIO_GUIDE);
            snippetIdsWithCheckmarkOverlay = savedInstanceState.getStringArray(SNIPPET_IDS_WITH_CHECKMARK_OVERLAY);
        } else {
            // A fresh start has no scroll position to restore.
            stateRecyclerViewHorizontal = null;
            stateRecyclerViewVertical = null;

            if (arguments != null) {
                autoHideIfEmpty = arguments.getBoolean(AUTO_HIDE_IF_EMPTY, false);
                orientation = arguments.getInt(ORIENTATION, LinearLayoutManager.VERTICAL);
                mode = arguments.getInt(LIST_MODE, 2);
                backgroundColor = arguments.getInt(BACKGROUND_COLOR, 0);
                itemBackgroundColor = arguments.getInt(ITEM_BACKGROUND_COLOR, 0);
                itemSnappingEnabled = arguments.getBoolean(ITEM_SNAPPING_ENABLED, false);
                carouselItemSnappingEnabled = arguments.getBoolean(CAROUSEL_ITEM_SNAPPING_ENABLED, false);
                nestedScrollingEnabled = arguments.getBoolean(NESTED_SCROLLING_ENABLED, true);
                itemsClickable = arguments.getBoolean(ITEMS_CLICKABLE, true);
                itemsLongClickable = arguments.getBoolean(ITEMS_LONG_CLICKABLE, true);
                swipeToRefresh = arguments.getBoolean(SWIPE_TO_REFRESH, true);
                itemPadding = arguments.getIntArray(ITEM_PADDING);
                recyclerViewPadding = arguments.getIntArray(RECYCLERVIEW_PADDING);
                recyclerViewClipToPadding = arguments.getBoolean(RECYCLERVIEW_CLIP_TO_PADDING, false);
                dividerConfiguration = arguments.getParcelable(DIVIDER_CONFIGURATION);
                actionMenus = arguments.getIntArray(ACTION_MENUS);
                showSnippetCopyrights = arguments.getBoolean(SHOW_SNIPPET_COPYRIGHTS, true);
                showSnippetTitles = arguments.getBoolean(SHOW_SNIPPET_TITLES, true);
                showDradeZo = arguments.getBoolean(SHOW_AUDIO_GUIDE, false);
                snippetIdsWithCheckmarkOverlay = arguments.getStringArray(SNIPPET_IDS_WITH_CHECKMARK_OVERLAY);
            } else {
                // Without arguments only the mode is set; every other field keeps the defaults
                // above.
                mode = 2;
            }
        }

        // Runs for every source, so the rest of the fragment only sees normalized modes.
        mode = ItemLayoutUtils.normalizeMode(mode);

        // Every download event, whatever its outcome, updates the adapter's offline state the same
        // way.
        offlineListener = new DownloadProgressReceiver() {
            @Override
            public void onDownloadCancel(DownloadState downloadState) {
                getListAdapter().setOfflineState(downloadState);
            }

            @Override
            public void onDownloadFail(DownloadState downloadState) {
                getListAdapter().setOfflineState(downloadState);
            }

            @Override
            public void onDownloadSuccess(DownloadState downloadState) {
                getListAdapter().setOfflineState(downloadState);
            }

            @Override
            public void onDownloadProgress(DownloadState downloadState) {
                getListAdapter().setOfflineState(downloadState);
            }
        };
    }

    /**
     * Switches the list's filter on or off, e.g. while the list is shown beside the map.
     */
    public void setFilterEnabled(boolean enabled) {
        // Only the field changes; nothing is reloaded here.
        this.filterEnabled = enabled;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * The list is shown inside other screens and brings no toolbar of its own.
     */
    public boolean hasToolbar() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the adapter and the recycler view; everything below configures
        // them.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter gets both flags and then this fragment in each listener role, so clicks,
        // selection, shared elements and action mode all come back here.
        getListAdapter().setClickable(itemsClickable);
        getListAdapter().setLongClickable(itemsLongClickable);
        getListAdapter().setSelectionPolicy(this);
        getListAdapter().setSnippetClickListener(this);
        getListAdapter().setSharedElementProvider(this);
        getListAdapter().setActionModeCallback(this);
        getListAdapter().setSnippetFilter(this);

        // Ads need enableAds and a vertical orientation; the adapter then gets the intervals 6 and
        // 21.
        if (shouldShowAds()) {
            getListAdapter().setAdInterval(6);
            getListAdapter().setPromoInterval(21);
        }

        if (enableFooterAction) {
            // The footer is built for the list mode and sends its clicks to onFooterActionClick.
            getListAdapter().setFooter(mode, this::onFooterActionClick);
        }

        getRecyclerView().setNestedScrollingEnabled(nestedScrollingEnabled);

        // Explicit padding wins; otherwise the mode's default padding is used, in start, top, end,
        // bottom order.
        int[] padding = recyclerViewPadding;
        if (padding == null) {
            padding = ItemLayoutUtils.getRecyclerViewPadding(requireContext(), mode);
        }
        getRecyclerView().setPaddingRelative(padding[0], padding[1], padding[2], padding[3]);
        getRecyclerView().setClipToPadding(recyclerViewClipToPadding);

        if (backgroundColor != 0) {
            // The field holds a color resource id, resolved to a color value before use.
            final int color = ColorResolver.resolveColor(requireContext(), backgroundColor);
            getRecyclerView().setBackgroundColor(color);
        }

        // Modes 7, 8 and 12, and horizontal lists with a pager indicator, get a TreeItemAdapter
        // decoration whose text alignment is 1 when horizontal and 0 otherwise.
        if (getMode() == 7 ||
                getMode() == 8 ||
                getMode() == 12 ||
                (showPagerIndicator && orientation == LinearLayoutManager.HORIZONTAL)) {
            getRecyclerView().addItemDecoration(new TreeItemAdapter(requireContext(), DisplayOptions.newBuilder().setDrawablePadding(1).setVerified(true).setTextAlignment(orientation == LinearLayoutManager.HORIZONTAL ? 1 : 0).build()));
        }

        if (getMode() == 2) {
            // Mode 2 gets the checkmark overlay when ids were given, otherwise gray map icons 8 dp
            // in size.
            if (snippetIdsWithCheckmarkOverlay != null && snippetIdsWithCheckmarkOverlay.length > 0) {
                getRecyclerView().addItemDecoration(new CheckmarkDecoration(
                        requireContext(), snippetIdsWithCheckmarkOverlay));
            } else {
                int iconSize = DensityUtils.dpToPixels(requireContext(), 8.0F);
                getRecyclerView().addItemDecoration(new MapIconDecoration(
                        requireContext(), R.color.oa_gray_4b, iconSize));
            }
        } else if (getMode() == 4) {
            // Mode 4 gets white map icons 8 dp in size.
            int iconSize = DensityUtils.dpToPixels(requireContext(), 8.0F);
            getRecyclerView().addItemDecoration(new MapIconDecoration(
                    requireContext(), R.color.oa_white, iconSize));

            // setForceDarkAllowed exists from API 29; in night mode without an explicit background
            // the list turns off force dark and uses a gray background resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && LayoutHelper.isNightMode(requireContext()) && backgroundColor == 0) {
                getRecyclerView().setForceDarkAllowed(false);
                getRecyclerView().setBackgroundResource(R.color.oa_gray_27);
            }
        }

        // A divider configuration adds one more TreeItemAdapter decoration, on top of any added
        // above.
        if (dividerConfiguration != null) {
            getRecyclerView().addItemDecoration(
                    new TreeItemAdapter(requireContext(), dividerConfiguration));
        }

        // Order matters: orientation first, since it may wrap or unwrap the recycler view, then
        // snap helper and scroll listener, then the timer, which setSnapping starts only when item
        // snapping is on.
        setOrientation(orientation);
        setItemSnapping(itemSnappingEnabled);
        setSnapping(carouselItemSnappingEnabled);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending carousel steps are cancelled before the view goes, so none runs against a
        // destroyed list.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on each pause and registered again on resume, so download progress only
        // updates a resumed list.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(offlineListener);
        // Removed while the list is still attached, so the window's observer drops it.
        getRecyclerView().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(offlineListener, DownloadProgressReceiver.downloadActionFilter());
        // Pairs with the removal in onPause, using the same listener instance.
        getRecyclerView().getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every setting the saved-state branch of onCreate reads; the settings onCreate
        // takes only from the arguments are left out.
        outState.putBoolean(AUTO_HIDE_IF_EMPTY, autoHideIfEmpty);
        outState.putInt(ORIENTATION, orientation);
        outState.putInt(LIST_MODE, mode);
        outState.putInt(BACKGROUND_COLOR, backgroundColor);
        outState.putInt(ITEM_BACKGROUND_COLOR, itemBackgroundColor);
        outState.putBoolean(ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
        outState.putBoolean(CAROUSEL_ITEM_SNAPPING_ENABLED, carouselItemSnappingEnabled);
        outState.putBoolean(NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
        outState.putBoolean(ITEMS_CLICKABLE, itemsClickable);
        outState.putBoolean(ITEMS_LONG_CLICKABLE, itemsLongClickable);
        outState.putBoolean(SWIPE_TO_REFRESH, swipeToRefresh);
        outState.putBoolean(SHOW_SNIPPET_COPYRIGHTS, showSnippetCopyrights);
        outState.putBoolean(SHOW_SNIPPET_TITLES, showSnippetTitles);
        outState.putBoolean(SHOW_AUDIO_GUIDE, showDradeZo);

        // Captures the current scroll position into the slot of the current orientation first, so
        // the two writes below include it.
        saveScrollState();

        if (stateRecyclerViewHorizontal != null) {
            outState.putParcelable(STATE_RECYCLER_VIEW_HORIZONTAL, stateRecyclerViewHorizontal);
        }

        if (stateRecyclerViewVertical != null) {
            outState.putParcelable(STATE_RECYCLER_VIEW_VERTICAL, stateRecyclerViewVertical);
        }

        // Nullable settings are written only when present; onCreate then reads null for the
        // missing ones.
        if (itemPadding != null) {
            outState.putIntArray(ITEM_PADDING, itemPadding);
        }

        if (recyclerViewPadding != null) {
            outState.putIntArray(RECYCLERVIEW_PADDING, recyclerViewPadding);
        }

        outState.putBoolean(RECYCLERVIEW_CLIP_TO_PADDING, recyclerViewClipToPadding);

        if (dividerConfiguration != null) {
            outState.putParcelable(DIVIDER_CONFIGURATION, dividerConfiguration);
        }

        if (actionMenus != null) {
            outState.putIntArray(ACTION_MENUS, actionMenus);
        }

        if (snippetIdsWithCheckmarkOverlay != null) {
            outState.putStringArray(SNIPPET_IDS_WITH_CHECKMARK_OVERLAY, snippetIdsWithCheckmarkOverlay);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean shouldShowAds() {
        // Example: enableAds true in a horizontal carousel gives false, so onCreateView sets no ad
        // intervals.
        return enableAds && orientation == LinearLayoutManager.VERTICAL;
    }

    // MARK: BookmarkBottomSheet.BookmarkListener

    @Override
    public void onBasketBookmarked(BookmarkBottomSheet sheet, BasketSnippet basket, Set<String> basketIds) {
        // A bookmark result replaces any open Snackbar; dismissing it saves a change the old one
        // still held.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if (getView() != null) {
            // The message names the basket title, and the Snackbar action opens the basket through
            // onBasketListClick.
            String message = TextFormatter.format(requireContext(), R.string.hint_added_to).arg(basket.getTitle()).build();
            snackbar = Snackbar.make(
                    getView(),
                    message,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.list_view, view -> onBasketListClick(basket, view));

            LayoutHelper.setSnackbarColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
        }
    }

    /**
     * Collects list settings in public fields and writes them into an arguments Bundle; toBundle
     * fills in colors and dividers derived from the mode and orientation, and build hands that
     * bundle to a new fragment.
     */
    public static class Builder {

        public int orientation;
        public OoiDataSource dataSource;
        public int mode;
        /**
         * null means not set, and toBundle then derives a value from the mode; an explicit 0 is
         * kept and means no background.
         */
        public Integer backgroundColor;
        public Integer itemBackgroundColor;
        public boolean itemSnappingEnabled;
        public boolean carouselItemSnappingEnabled;
        public boolean nestedScrollingEnabled;
        public boolean itemsClickable;
        public boolean itemsLongClickable;
        public boolean swipeToRefresh;
        public boolean showSnippetTitles;
        public boolean showSnippetCopyrights;
        public boolean showDradeZo;
        public int[] itemPadding;
        public int[] recyclerViewPadding;
        public boolean recyclerViewClipToPadding;
        public DisplayOptions dividerConfiguration;
        public EmptyStateModel emptyViewConfiguration;
        public int[] actionMenus;
        public boolean enableAds;
        public int maxVisibleItems;
        public int columns;
        public int cardType;
        public boolean autoHideIfEmpty;
        public String[] snippetIdsWithCheckmarkOverlay;
        public boolean enableFooterAction;
        public boolean showPagerIndicator;
        public boolean showHeader;
        public int pageSize;
        public boolean showFilter;
        public boolean showImages;
        public int distanceFormat;
        public boolean showLoadMore;
        public int viewType;
        public int referenceMode;

        /**
         * Base of the bundle toBundle returns: entries from putExtra or from the settings copy
         * come along, and builder fields overwrite keys of the same name.
         */
        public Bundle extras;

        /**
         * Creates a new builder.
         */
        public Builder() {
            this.orientation = LinearLayoutManager.VERTICAL;
            this.dataSource = null;
            this.mode = 2;
            this.backgroundColor = null;
            this.itemBackgroundColor = null;
            this.itemSnappingEnabled = false;
            this.carouselItemSnappingEnabled = false;
            this.nestedScrollingEnabled = true;
            this.itemsClickable = true;
            this.itemsLongClickable = true;
            this.swipeToRefresh = true;
            this.showSnippetTitles = true;
            this.showSnippetCopyrights = true;
            this.showDradeZo = false;
            this.itemPadding = null;
            this.recyclerViewPadding = null;
            this.recyclerViewClipToPadding = false;
            this.dividerConfiguration = null;
            this.emptyViewConfiguration = null;
            this.actionMenus = new int[]{R.menu.bookmark_menu};
            this.enableAds = true;
            this.maxVisibleItems = -1;
            this.columns = 0;
            this.cardType = -1;
            this.autoHideIfEmpty = false;
            this.snippetIdsWithCheckmarkOverlay = null;
            this.enableFooterAction = false;
            this.showPagerIndicator = false;
            this.showHeader = true;
            this.pageSize = 50;
            this.showFilter = true;
            this.showImages = true;
            this.distanceFormat = 0;
            this.showLoadMore = true;
            this.viewType = 0;
            this.referenceMode = 0;

            extras = new Bundle();
        }

        /**
         * Creates a new builder with the provided configuration.
         */
        public Builder(Bundle settings) {
            // Every key but ACTION_MENUS falls back to the empty constructor's default; the mode
            // is normalized here, unlike with setMode.
            orientation = settings.getInt(ORIENTATION, LinearLayoutManager.VERTICAL);
            dataSource = settings.getParcelable(OOI_DATA_SOURCE);
            mode = ItemLayoutUtils.normalizeMode(settings.getInt(LIST_MODE, 2));
            // containsKey keeps an absent color, which stays null and is resolved in toBundle,
            // apart from a stored 0, which means none.
            backgroundColor = settings.containsKey(BACKGROUND_COLOR) ? settings.getInt(BACKGROUND_COLOR, 0) : null;
            itemBackgroundColor = settings.containsKey(ITEM_BACKGROUND_COLOR) ? settings.getInt(ITEM_BACKGROUND_COLOR, 0) : null;
            itemSnappingEnabled = settings.getBoolean(ITEM_SNAPPING_ENABLED, false);
            carouselItemSnappingEnabled = settings.getBoolean(CAROUSEL_ITEM_SNAPPING_ENABLED, false);
            nestedScrollingEnabled = settings.getBoolean(NESTED_SCROLLING_ENABLED, true);
            itemsClickable = settings.getBoolean(ITEMS_CLICKABLE, true);
            itemsLongClickable = settings.getBoolean(ITEMS_LONG_CLICKABLE, true);
            swipeToRefresh = settings.getBoolean(SWIPE_TO_REFRESH, true);
            autoHideIfEmpty = settings.getBoolean(AUTO_HIDE_IF_EMPTY, false);
            showSnippetTitles = settings.getBoolean(SHOW_SNIPPET_TITLES, true);
            showSnippetCopyrights = settings.getBoolean(SHOW_SNIPPET_COPYRIGHTS, true);
            itemPadding = settings.getIntArray(ITEM_PADDING);
            recyclerViewPadding = settings.getIntArray(RECYCLERVIEW_PADDING);
            recyclerViewClipToPadding = settings.getBoolean(RECYCLERVIEW_CLIP_TO_PADDING, false);
            dividerConfiguration = settings.getParcelable(DIVIDER_CONFIGURATION);
            emptyViewConfiguration = settings.getParcelable(EMPTY_VIEW_CONFIGURATION);
            // Without the key there is no action menu at all, unlike the bookmark menu the empty
            // constructor starts with.
            actionMenus = settings.getIntArray(ACTION_MENUS);
            enableAds = settings.getBoolean(ENABLE_ADS, true);
            maxVisibleItems = settings.getInt(MAX_VISIBLE_ITEMS, -1);
            columns = settings.getInt(COLUMNS, 0);
            cardType = settings.getInt(CARD_TYPE, -1);
            showDradeZo = settings.getBoolean(SHOW_AUDIO_GUIDE, false);
            snippetIdsWithCheckmarkOverlay = settings.getStringArray(SNIPPET_IDS_WITH_CHECKMARK_OVERLAY);
            enableFooterAction = settings.getBoolean(ENABLE_FOOTER_ACTION, false);
            showPagerIndicator = settings.getBoolean(SHOW_PAGER_INDICATOR, false);
            showHeader = settings.getBoolean(SHOW_HEADER, true);
            pageSize = settings.getInt(PAGE_SIZE, 50);
            showFilter = settings.getBoolean(SHOW_FILTER, true);
            showImages = settings.getBoolean(SHOW_IMAGES, true);
            distanceFormat = settings.getInt(DISTANCE_FORMAT, 0);
            showLoadMore = settings.getBoolean(SHOW_LOAD_MORE, true);
            viewType = settings.getInt(VIEW_TYPE, 0);
            referenceMode = settings.getInt(REFERENCE_MODE, 0);

            // The copy carries every key of settings, also ones this builder does not read, into
            // the next toBundle.
            extras = new Bundle(settings);
        }

        public String[] getSnippetIds() {
            return snippetIdsWithCheckmarkOverlay;
        }

        /**
         * Adds a list of snippet ids to be loaded.
         */
        @NonNull
        public Builder setDataSourceIds(@NonNull List<String> snippetIds) {
            // Each data source setter replaces the previous one; the last call wins.
            this.dataSource = new IdListDataSource(snippetIds);
            return this;
        }

        /**
         * Adds a list of snippet ids to be loaded.
         */
        @NonNull
        public Builder setDataSourceIdsWithMode(@NonNull List<String> snippetIds, int mode) {
            this.dataSource = new IdListDataSource(snippetIds);
            // The mode is set on the data source, not on the list.
            this.dataSource.setMode(mode);
            return this;
        }

        @NonNull
        public Builder setImages(@NonNull List<Image> images) {
            this.dataSource = new ImageListContent(images);
            return this;
        }

        /**
         * Set the background for list items.
         */
        @NonNull
        public Builder setItemBackgroundRes(@ColorRes int res) {
            this.itemBackgroundColor = res;
            return this;
        }

        @NonNull
        public Builder setItemPadding(int left, int top, int right, int bottom) {
            return this.setItemPaddingArray(new int[]{left, top, right, bottom});
        }

        @NonNull
        public Builder setItemPaddingArray(@NonNull int[] itemPadding) {
            this.itemPadding = itemPadding;
            return this;
        }

        @NonNull
        public Builder setItemSnapping(boolean itemSnappingEnabled) {
            this.itemSnappingEnabled = itemSnappingEnabled;
            return this;
        }

        /**
         * Set this to {@code false} to disable clicking and long clicking items.
         */
        @NonNull
        public Builder setItemsClickable(boolean clickable) {
            // One flag drives both click and long click.
            return setItemsClickableAndLongClickable(clickable, clickable);
        }

        /**
         * Set these to {@code false} to disable clicking or long clicking items.
         */
        @NonNull
        public Builder setItemsClickableAndLongClickable(boolean clickable, boolean longClickable) {
            this.itemsClickable = clickable;
            this.itemsLongClickable = longClickable;
            return this;
        }

        @NonNull
        public Builder setMaxVisibleItems(int maxVisibleItems) {
            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        /**
         * Lays a vertical list out as a grid of the given number of columns; 0 (the default)
         * leaves the layout to the mode.
         */
        @NonNull
        public Builder setColumns(int columns) {
            this.columns = columns;
            return this;
        }

        /**
         * Shows the items with the cards of the given mode while the list keeps its own mode;
         * -1 (the default) uses the cards of the list's mode.
         */
        @NonNull
        public Builder setCardType(int cardType) {
            this.cardType = cardType;
            return this;
        }

        @NonNull
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        @NonNull
        public Builder setNearbyQuery(NearbyQuery query) {
            this.dataSource = new NearbyQuerySource(query);
            return this;
        }

        @NonNull
        public Builder setNestedScrolling(boolean nestedScrollingEnabled) {
            this.nestedScrollingEnabled = nestedScrollingEnabled;
            return this;
        }

        @NonNull
        public Builder setOccupancyAlternatives(List<OccupancyAlternative> alternatives) {
            this.dataSource = new OccupancyAlternativesSource(alternatives);
            return this;
        }

        @NonNull
        public Builder setDataSourceTypes(boolean poi, boolean tour, int mode) {
            // Passes false, null and false for the last three FilteredDataSource arguments, which
            // setTypedDataSource lets callers choose.
            this.dataSource = new FilteredDataSource(poi, tour, false, null, false);
            this.dataSource.setMode(mode);
            return this;
        }

        @NonNull
        public Builder setTypedDataSource(boolean poi, boolean tour, boolean event, OoiType ooiType, boolean change, int mode) {
            this.dataSource = new FilteredDataSource(poi, tour, event, ooiType, change);
            this.dataSource.setMode(mode);
            return this;
        }

        /**
         * Set the list orientation.
         */
        @NonNull
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        @NonNull
        public Builder setProjectBasketsQuery(ProjectBasketsQuery baskets) {
            this.dataSource = new ProjectBasketsDataSource(baskets);
            return this;
        }

        @NonNull
        public Builder putExtra(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        public Builder setRecyclerViewPadding(int left, int top, int right, int bottom) {
            return this.setRecyclerViewPaddingArray(new int[]{left, top, right, bottom});
        }

        public Builder setRecyclerViewPaddingArray(int[] recyclerViewPadding) {
            this.recyclerViewPadding = recyclerViewPadding;
            return this;
        }

        @NonNull
        public Builder setSnippetSource(OoiSnippet element) {
            this.dataSource = new RelatedChallengeSource(element);
            return this;
        }

        @NonNull
        public Builder setRelatedQuery(RelatedQuery relatedQuery) {
            this.dataSource = new RelatedDataSource(relatedQuery);
            return this;
        }

        @NonNull
        public Builder setRepositoryQuery(RepositoryQuery query) {
            this.dataSource = new QuerySource(query);
            return this;
        }

        @NonNull
        public Builder setRepositoryQueryWithMode(RepositoryQuery query, int mode) {
            this.dataSource = new QuerySource(query);
            this.dataSource.setMode(mode);
            return this;
        }

        @NonNull
        public Builder setActionMenus(int... menus) {
            // Varargs: a call without menus stores an empty array, unlike clearActionMenus, which
            // stores null so no key is written.
            this.actionMenus = menus;
            return this;
        }

        @NonNull
        public Builder setShowDradeZo(boolean showDradeZo) {
            this.showDradeZo = showDradeZo;
            return this;
        }

        @NonNull
        public Builder setAdsCampaignQuery(AdsCampaignQuery query) {
            this.dataSource = new AdsCampaignDataSource(query);
            return this;
        }

        public Builder setShowSnippetCopyrights(boolean showSnippetCopyrights) {
            this.showSnippetCopyrights = showSnippetCopyrights;
            return this;
        }

        @NonNull
        public boolean isItemsClickable() {
            return itemsClickable;
        }

        @NonNull
        /** Whether the list shows its section header rows (see setItemsPaged). */
        public Builder setShowHeader(boolean showHeader) {
            this.showHeader = showHeader;
            return this;
        }

        /**
         * 0: items cannot start a selection (no long click); any other value: they can, as far as
         * the list's own selection policy allows.
         */
        public Builder setSelectionPolicy(int selectionPolicy) {
            // Example: 0 turns long clicks off, while 1 or -1 turns them on; plain clicks are
            // untouched.
            this.itemsLongClickable = selectionPolicy != 0;
            return this;
        }

        public Builder setShowPagerIndicator() {
            // Turns the indicator on; it starts off.
            this.showPagerIndicator = true;
            return this;
        }

        @NonNull
        public boolean isItemsLongClickable() {
            return itemsLongClickable;
        }

        @NonNull
        public Builder setShowSnippetTitles(boolean showSnippetTitles) {
            this.showSnippetTitles = showSnippetTitles;
            return this;
        }

        /**
         * Show/hide the list if there are any items.
         *
         * @param autoHideIfEmpty {@code true} to show/hide the list based on the items availability.
         * @return the builder instance
         */
        @NonNull
        public Builder setAutoHideIfEmpty(Boolean autoHideIfEmpty) {
            // The Boolean is unboxed here, so the argument must not be null.
            this.autoHideIfEmpty = autoHideIfEmpty;
            return this;
        }

        /**
         * Set the snippet ids that should get a checkmark overlay. Null or empty arrays will
         * disable the overlay.
         *
         * @param ids the snippet ids
         * @return the builder
         */
        public Builder setSnippetIdsWithCheckmark(String[] ids) {
            this.snippetIdsWithCheckmarkOverlay = ids;
            return this;
        }

        @NonNull
        public Builder setAvalancheReportQuery(AvalancheReportQuery query, int mode) {
            this.dataSource = new AvalancheDataSource(query);
            this.dataSource.setMode(mode);
            return this;
        }

        /**
         * Set a configured data source to fetch data.
         *
         * @param dataSource the data source to get data from
         * @return the builder instance
         */
        @NonNull
        public Builder setDataSource(@NonNull OoiDataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * Set the background color resource which will be applied to the list.
         *
         * @param backgroundColor the background color resource id
         * @return the builder instance
         */
        @NonNull
        public Builder setBackgroundColor(@ColorRes int backgroundColor) {
            // The value is a resource id; 0 leaves the fragment without a list background.
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setSwipeToRefresh(boolean swipeToRefresh) {
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        @NonNull
        public Builder setSearchQuery(String query) {
            // Both search setters build a BasketOoiSource from the query string.
            this.dataSource = new BasketOoiSource(query);
            return this;
        }

        @NonNull
        public Builder setSearchQueryWithMode(String query, int mode) {
            this.dataSource = new BasketOoiSource(query);
            this.dataSource.setMode(mode);
            return this;
        }

        @NonNull
        public SnippetListFragment build() {
            SnippetListFragment fragment = new SnippetListFragment();
            // setArguments keeps the object toBundle returns, which is this builder's extras, so a
            // second build from the same builder writes into that same bundle.
            fragment.setArguments(this.toBundle());
            return fragment;
        }

        @NonNull
        public Bundle toBundle() {
            // No copy is made: the keys go straight into extras, so repeated calls return the
            // same, updated bundle.
            Bundle arguments = this.extras;

            arguments.putInt(ORIENTATION, orientation);

            if (dataSource != null) {
                arguments.putParcelable(OOI_DATA_SOURCE, dataSource);
            }

            arguments.putInt(LIST_MODE, mode);

            arguments.putBoolean(AUTO_HIDE_IF_EMPTY, autoHideIfEmpty);

            // The resolved default is stored back into the field, so a later setMode does not
            // change the color on the next toBundle.
            if (backgroundColor == null) {
                backgroundColor = resolveBackgroundColor();
            }

            // Example: mode 2 with no color set writes the gray background resource; mode 3 writes
            // 0.
            arguments.putInt(BACKGROUND_COLOR, backgroundColor);

            if (itemBackgroundColor == null) {
                itemBackgroundColor = resolveItemBackgroundColor();
            }

            arguments.putInt(ITEM_BACKGROUND_COLOR, itemBackgroundColor);
            arguments.putBoolean(ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
            arguments.putBoolean(CAROUSEL_ITEM_SNAPPING_ENABLED, carouselItemSnappingEnabled);
            arguments.putBoolean(NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
            arguments.putBoolean(ITEMS_CLICKABLE, itemsClickable);
            arguments.putBoolean(ITEMS_LONG_CLICKABLE, itemsLongClickable);
            arguments.putBoolean(SWIPE_TO_REFRESH, swipeToRefresh);
            arguments.putBoolean(SHOW_SNIPPET_COPYRIGHTS, showSnippetCopyrights);
            arguments.putBoolean(SHOW_SNIPPET_TITLES, showSnippetTitles);
            arguments.putBoolean(ENABLE_ADS, enableAds);
            // Written even when -1, so createAdapter always finds the key.
            arguments.putInt(MAX_VISIBLE_ITEMS, maxVisibleItems);
            arguments.putInt(COLUMNS, columns);
            arguments.putInt(CARD_TYPE, cardType);
            arguments.putBoolean(SHOW_AUDIO_GUIDE, showDradeZo);

            if (itemPadding != null) {
                arguments.putIntArray(ITEM_PADDING, itemPadding);
            }

            if (recyclerViewPadding != null) {
                arguments.putIntArray(RECYCLERVIEW_PADDING, recyclerViewPadding);
            }

            arguments.putBoolean(RECYCLERVIEW_CLIP_TO_PADDING, recyclerViewClipToPadding);

            // Resolved and stored like the colors; a null result writes no key, and the fragment
            // then adds no divider decoration.
            if (dividerConfiguration == null) {
                dividerConfiguration = resolveDividerConfiguration();
            }

            if (dividerConfiguration != null) {
                arguments.putParcelable(DIVIDER_CONFIGURATION, dividerConfiguration);
            }

            if (emptyViewConfiguration != null) {
                arguments.putParcelable(EMPTY_VIEW_CONFIGURATION, emptyViewConfiguration);
            }

            if (actionMenus != null) {
                arguments.putIntArray(ACTION_MENUS, actionMenus);
            }

            if (snippetIdsWithCheckmarkOverlay != null) {
                arguments.putStringArray(SNIPPET_IDS_WITH_CHECKMARK_OVERLAY, snippetIdsWithCheckmarkOverlay);
            }

            arguments.putBoolean(ENABLE_FOOTER_ACTION, enableFooterAction);
            arguments.putBoolean(SHOW_PAGER_INDICATOR, showPagerIndicator);
            arguments.putBoolean(SHOW_HEADER, showHeader);
            arguments.putInt(PAGE_SIZE, pageSize);
            arguments.putBoolean(SHOW_FILTER, showFilter);
            arguments.putBoolean(SHOW_IMAGES, showImages);
            arguments.putInt(DISTANCE_FORMAT, distanceFormat);
            arguments.putBoolean(SHOW_LOAD_MORE, showLoadMore);
            arguments.putInt(VIEW_TYPE, viewType);
            arguments.putInt(REFERENCE_MODE, referenceMode);

            return arguments;
        }

        /**
         * Enable automatic scrolling to the next item of the carousel.
         *
         * @param enabled {@code true} to scroll to the next item automatically
         */
        /**
         * The number of items loaded per page.
         */
        @NonNull
        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        /**
         * Whether the list starts with its filter on (see setFilterEnabled).
         */
        @NonNull
        public Builder setShowFilter(boolean showFilter) {
            this.showFilter = showFilter;
            return this;
        }

        @NonNull
        public Builder setShowImages(boolean showImages) {
            this.showImages = showImages;
            return this;
        }

        /**
         * How distances of the items are written; 0 is the default format.
         */
        @NonNull
        public Builder setDistanceFormat(int distanceFormat) {
            this.distanceFormat = distanceFormat;
            return this;
        }

        /**
         * Set this to {@code false} to show only the first page, without loading further pages.
         */
        @NonNull
        public Builder setShowLoadMore(boolean showLoadMore) {
            this.showLoadMore = showLoadMore;
            return this;
        }

        @NonNull
        public Builder setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        @NonNull
        public Builder setReferenceMode(int referenceMode) {
            this.referenceMode = referenceMode;
            return this;
        }

        @NonNull
        public Builder setCarouselItemSnapping(boolean enabled) {
            this.carouselItemSnappingEnabled = enabled;
            return this;
        }

        @NonNull
        public Builder setContentQuery(ContentQuery contentQuery) {
            this.dataSource = new ContentQuerySource(contentQuery);
            return this;
        }

        @NonNull
        public Builder setDividerConfiguration(DisplayOptions dividerConfiguration) {
            this.dividerConfiguration = dividerConfiguration;
            return this;
        }

        @NonNull
        public Builder clearActionMenus() {
            // With null, toBundle writes no ACTION_MENUS key, so the fragment gets no action
            // menus.
            this.actionMenus = null;
            return this;
        }

        /**
         * Set the empty state configuration, used when the list is empty.
         *
         * @param emptyViewConfiguration the empty state model
         * @return the builder instance
         */
        @NonNull
        public Builder setEmptyViewConfiguration(EmptyStateModel emptyViewConfiguration) {
            this.emptyViewConfiguration = emptyViewConfiguration;
            return this;
        }

        public Builder setEnableAds(boolean enableAds) {
            this.enableAds = enableAds;
            return this;
        }

        /**
         * Enable the footer action of the list.
         *
         * @param enableFooterAction {@code true} if the footer button should be added
         * @return the builder instance
         */
        @NonNull
        public Builder setEnableFooterAction(boolean enableFooterAction) {
            this.enableFooterAction = enableFooterAction;
            return this;
        }

        @NonNull
        public Builder setFilterQuery(FilterQueryX filterQueryX) {
            this.dataSource = new FilterQuerySource(filterQueryX);
            return this;
        }

        public int[] getActionMenus() {
            return actionMenus;
        }

        /**
         * An explicit value comes first; otherwise mode 2 gets the gray background resource and
         * every other mode 0, meaning none.
         */
        public int resolveBackgroundColor() {
            if (backgroundColor != null) {
                return backgroundColor;
            }

            // Compares the raw builder mode; only Builder(Bundle) normalizes it.
            if (mode == 2) {
                return R.color.oa_gray_background;
            }

            return 0;
        }

        /**
         * Example: mode 1 in a vertical list gives a bold compact divider with text size 32 and
         * drawable padding 16; mode 1 horizontal and modes other than 1 and 2 give null.
         */
        public DisplayOptions resolveDividerConfiguration() {
            DisplayOptions configuration = dividerConfiguration;

            if (configuration != null) {
                return configuration;
            }

            if (mode == 1 && orientation == LinearLayoutManager.VERTICAL) {
                return DisplayOptions.newBuilder()
                        .setTextSize(32)
                        .setDrawablePadding(16)
                        .setBold(true)
                        .setCompact(true)
                        .build();
            }

            // Mode 2 uses text size 8, no drawable padding and the verified flag, in any
            // orientation.
            if (mode == 2) {
                return DisplayOptions.newBuilder()
                        .setTextSize(8)
                        .setDrawablePadding(0)
                        .setVerified(true)
                        .setCompact(true)
                        .setBold(false)
                        .build();
            }

            return null;
        }

        /**
         * Mode 2 defaults to the white color resource; other modes get 0.
         */
        public int resolveItemBackgroundColor() {
            if (itemBackgroundColor != null) {
                return itemBackgroundColor;
            }

            if (mode == 2) {
                return R.color.oa_white;
            }

            return 0;
        }

        public int getMaxVisibleItems() {
            return maxVisibleItems;
        }

        public int getMode() {
            return mode;
        }

        public OoiDataSource getDataSource() {
            return dataSource;
        }
    }
}
