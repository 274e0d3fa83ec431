package app.paging;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.AdMobBanners;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.ButtonWithCenteredIcon;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import colors.ColorResolver;
import display.DensityUtils;
import app.menu.OoiNavigator;
import promo.PromoView;
import app.settings.DeveloperSettings;
import app.snippet.LayoutHelper;
import app.snippet.Logger2;
import app.feed.views.SnippetFooterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base class for a collection of snippets rendered in an recyclerView.
 *
 * @param <T> The type of the objects in the collection.
 */
public abstract class PagingRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PromoView.PromoListener {

    /**
     * This interface is used to provide sections (a string per index) for the adapter.
     *
     * @param <T> The item types
     */
    public interface SectionProvider<T> {

        /**
         * This method is called whenever the items change. It should return a map
         * with a string per section index (which is the index in the item list).
         *
         * @param items the list of all items
         * @return a map from section index to section title
         */
        Map<Integer, String> provideSections(@NonNull List<T> items);
    }

    /**
     * Used by {@link #indexOfItem}.
     *
     * @param <T> the item type
     */
    public interface ItemMatcher<T> {

        boolean matches(@Nullable T item);
    }

    /**
     * Bound to the main looper, so notifications posted from any thread reach RecyclerView on the
     * UI thread.
     */
    private final Handler mainHandler;

    private final BaseFragment fragment;

    /**
     * Read once in the constructor.
     */
    private final boolean premium;

    private boolean paddedAds;

    /**
     * Adapter rows in display order. The last entry is always the loading-state row. The
     * constructor, setItems and clearItems all keep it there, and notifyLastItemChanged and
     * onBindViewHolder rely on that.
     */
    protected List<Item> items;

    protected String buttonText;

    protected int buttonIcon;

    protected View.OnClickListener buttonListener;

    protected boolean adPending;

    protected int promoInterval;

    protected int adInterval;

    /**
     * Increases on every bind of a loaded ad row, so the same row bound twice gets two different
     * indices.
     */
    private int adCounter = 0;

    /**
     * Enable or disable the ad interval. An ad interval of 5
     * will place an ad after every fifth snippet.
     *
     * @param interval number of snippets that should be between individual ads
     * @see #disableAdInterval()
     */
    public void setAdInterval(int interval) {
        // A value of zero or below places no ads. It takes effect on the next setItems call.
        this.adInterval = interval;
    }

    /**
     * Disables the ad interval (no ads between the snippets)
     *
     * @see #setAdInterval(int)
     */
    public void disableAdInterval() {
        adInterval = -1;
    }

    /**
     * Switches the padded mode of the ad and promo views.
     *
     * @param padded whether ads and promos are shown padded
     */
    public void setPaddedAds(boolean padded) {
        // Padding is read when ad and promo views are created, so this rebinds everything on a
        // real change.
        if (padded != this.paddedAds) {
            this.paddedAds = padded;
            notifyDataSetChanged();
        }
    }

    /**
     * Disable promo interval (no promos between the snippets)
     */
    public void disablePromoInterval() {
        promoInterval = -1;
    }

    /**
     * @param promoInterval The number of snippets between individual promos
     */
    public void setPromoInterval(int promoInterval) {
        // A value of zero or below places no promos. It takes effect on the next setItems call.
        this.promoInterval = promoInterval;
    }

    private Pager2 pager;

    private ItemComparator<T> itemComparator;

    private SectionProvider<T> sectionProvider;

    /**
     * {@link LoadingStateView.LoadingState} of the pager to decide if a loading indicator for
     * more items should be shown.
     */
    private LoadingState loadingState;

    /**
     * The optional message shown by the loading state view at the end of the list.
     */
    private String footerMessage;

    /**
     * Zero or below adds no footer row.
     */
    private int footerStyle = 0;

    private View.OnClickListener footerListener;

    /**
     * Negative means no limit.
     */
    protected int maxItems;

    /**
     * Rows start as only the loading row. The loading state and the ad and promo settings are in
     * place before the first setItems call.
     */
    protected PagingRecyclerViewAdapter(@NonNull BaseFragment fragment) {
        this.fragment = fragment;
        mainHandler = new Handler(Looper.getMainLooper());
        items = new ArrayList<>();
        items.add(new LoadingItem());
        setLoadingState(LoadingState.IDLE);

        DeveloperSettings settings = OAApplication.getAppServices(fragment.requireContext());
        premium = settings != null && settings.isAdvertisingHidden();
        paddedAds = false;
        disableAdInterval();
        disablePromoInterval();
        maxItems = -1;
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItem(T item, RecyclerView.ViewHolder holder);

    /**
     * The key becomes the row's view type. It must not be one of -1 to -6, which the built-in rows
     * use. Data rows with the same key share view holders.
     */
    protected abstract int getItemKey(T object);

    /**
     * Sets a pager to retrieve more items.
     */
    public void setPager(@Nullable Pager2 pager) {
        // Without a pager, reaching the end of the list never loads more.
        this.pager = pager;
    }

    /**
     * Sets the {@link SectionProvider} that provides the section titles.
     *
     * @param sectionProvider the SectionProvider
     */
    public void setSectionProvider(@NonNull SectionProvider<T> sectionProvider) {
        this.sectionProvider = sectionProvider;
    }

    /**
     * Convenience method to copy all the items from the source adapter to the target adapter.
     */
    public void setItemsFrom(@NonNull PagingRecyclerViewAdapter<T> adapter) {
        setItems(adapter.getItems());
    }

    /**
     * Applied on the next setItems call, which puts the button row first.
     */
    public void setButtonItem(String text, int icon, View.OnClickListener buttonListener) {
        this.buttonText = text;
        this.buttonIcon = icon;
        this.buttonListener = buttonListener;
    }

    /**
     * Set the list of items to be shown by this adapter. The given list will be compared
     * to the current internal list and properly animated. To compare two items the {@link ItemComparator}
     * will be used first.
     * <p>
     * If no item comparator is set, the adapter will use {@link Object#equals(Object)}. In
     * this case you might want to make sure that {@link Object#equals(Object)} is implemented
     * properly.
     *
     * @see ItemComparator
     * @see Object#equals(Object)
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(@Nullable List<T> newItems) {
        if (newItems != null && maxItems >= 0) {
            // Limit list to the maximum allowed items.
            newItems = new ArrayList<>(newItems.subList(0, Math.min(maxItems, newItems.size())));
        }
        if (newItems == null || newItems.isEmpty()) {
            items.clear();
            items.add(new LoadingItem());
            // Can't use the diff util here (the new list is empty)
            notifyDataSetChanged();
        } else {
            final List<Item> old = items;
            items = new ArrayList<>();

            // Limit the ad interval to the number of items
            int adInterval = this.adInterval;
            if (newItems.size() != 0 && adInterval > newItems.size()) {
                adInterval = newItems.size();
            }
            if (buttonText != null) {
                items.add(new ButtonItem(buttonText, buttonIcon, buttonListener));
            }
            // Keys are 0-based indices into the possibly truncated newItems. A header is inserted
            // before the item at that index.
            final Map<Integer, String> sections = sectionProvider != null ? sectionProvider.provideSections(newItems) : null;
            int i = 0;
            for (final T item : newItems) {
                final String section = sections != null ? sections.get(i) : null;
                if (section != null) {
                    items.add(new SectionHeaderItem(section));
                }
                items.add(new Item(item, getItemKey(item)));

                i++;
                // Here i counts data items only. Example: an interval of 3 with 7 items puts ads
                // after the 3rd and 6th. When both intervals fall on the same item, the ad comes
                // before the promo.
                if (adInterval > 0 && i % adInterval == 0) {
                    items.add(new AdItem());
                }
                if (promoInterval > 0 && i % promoInterval == 0) {
                    items.add(new PromoItem());
                }
            }
            if (footerStyle > 0) {
                items.add(new FooterItem(footerListener));
            }
            // add the loading state view
            items.add(old.get(old.size() - 1));

            if (old.size() == 1) {
                // If we previously only had the loading state view, we don't have
                // any items to compare (or insert somewhere)
                notifyDataSetChanged();
            } else {
                DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return old.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return items.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        // The comparator only ever sees rows with non-null values. Ads, headers,
                        // the button, the footer and the loading row fall back to equals, which
                        // matches them by view type, and headers also by title.
                        if (itemComparator != null) {
                            final Item oldItem = old.get(oldItemPosition);
                            final Item newItem = items.get(newItemPosition);
                            if (oldItem == null || newItem == null || oldItem.value == null
                                    || newItem.value == null) {
                                return areContentsTheSame(oldItemPosition, newItemPosition);
                            }
                            return itemComparator.areItemsEqual(oldItem.value, newItem.value);
                        } else {
                            return areContentsTheSame(oldItemPosition, newItemPosition);
                        }
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        // Item.equals compares view type and value, so a row whose value changed
                        // is rebound.
                        return old.get(oldItemPosition).equals(items.get(newItemPosition));
                    }
                }).dispatchUpdatesTo(this);
            }
        }
    }

    /**
     * Returns the index of the first data item where the given {@link ItemMatcher} is true. If the given matcher
     * never matches, or if the item list is empty, -1 will be returned.
     */
    public int indexOfItem(@NonNull ItemMatcher<T> itemMatcher) {
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i).value;
            if (item == null) {
                continue;
            }
            if (itemMatcher.matches(item)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Shortcut for checking if the adapter has at least one data item in its list. The loading
     * item does not count as a data item.
     */
    public boolean hasDataItems() {
        return getItemDataCount() > 0;
    }

    /**
     * Returns <code>true</code> if the adapter is busy loading new items.
     */
    public boolean isBusy() {
        return loadingState == LoadingStateView.LoadingState.BUSY || loadingState == LoadingStateView.LoadingState.BUSY_MESSAGE;
    }

    /**
     * Sets the new loading state for the adapter.
     */
    public void setLoadingState(@NonNull LoadingState loadingState) {
        // Repeated calls with the same state post nothing.
        if (this.loadingState != loadingState) {
            this.loadingState = loadingState;

            // Update the loading state item on the main thread
            mainHandler.post(this::notifyLastItemChanged);
        }
    }

    /**
     * The message shown at the end of the list.
     */
    public void setFooterMessage(@Nullable String footerMessage) {
        this.footerMessage = footerMessage;
    }

    public void setFooter(int style, View.OnClickListener listener) {
        footerStyle = style;
        footerListener=listener;
    }

    public void setMaxItems(int max) {
        maxItems = max;
        // Reapplies the limit to the current data items only. Items dropped by an earlier, smaller
        // limit are gone and do not come back when the limit is raised.
        setItems(getItems());
    }

    /**
     * Convenience method for notifying the last item change (to trigger the loading
     * state icon etc.).
     */
    private void notifyLastItemChanged() {
        notifyItemChanged(getLastPosition());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * @return the 0-based position of the last item
     */
    public final int getLastPosition() {
        return getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public void trackSnippetList() {
        Analytics.trackImpressionShown(Analytics.ImpressionType.SNIPPET_LIST);
        // Called through PromoView.PromoListener from promo rows.
        OoiNavigator.showPurchase(fragment);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final var item = items.get(position);

        // Binding the last row while idle is what fetches the next page. The last row is the
        // loading row.
        if (pager != null && (loadingState == LoadingStateView.LoadingState.IDLE || loadingState == LoadingStateView.LoadingState.IDLE_MESSAGE) && position == getItemCount() - 1) {
            // With the default maxItems of -1 this holds whenever hasNext is true. Otherwise it
            // holds only while the current data count is below maxItems.
            if (pager.hasNext() && (maxItems < 0 || getItemDataCount() < maxItems)) {
                // BUSY is set before the delayed load. Further binds of the last row need an idle
                // state, so they do not queue another load.
                setLoadingState(LoadingState.BUSY);
                // Load the next page after a short delay
                mainHandler.postDelayed(this::loadNextPage, 250L);
            } else {
                // No further page. A footer message shows IDLE_MESSAGE, and plain IDLE collapses
                // the loading row to zero size.
                setLoadingState(footerMessage != null ? LoadingState.IDLE_MESSAGE : LoadingState.IDLE);
            }
        }

        if (item.viewType == -1) { // loading state
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // A null message leaves the view's previous message in place.
            if (footerMessage != null) {
                loadingViewHolder.setMessage(footerMessage);
            }
            loadingViewHolder.setState(loadingState);
            loadingViewHolder.setOnReloadListener(this::onLoadMoreClicked);
        } else if (item.viewType == -2) { // ad
            // bind ad position
            var adViewHolder = (AdViewHolder) holder;
            // An ad row that has not loaded yet gets no visibility update and no index.
            if (adViewHolder.isReady()) {
                Logger2.debug("AdView", "onBindViewHolder at index: " + adCounter + " and position: " + position);
                // Premium users skip the visibility update but the ad still gets a position.
                if (!premium) {
                    AdMobBanners.updateAdVisibility(holder.itemView.getContext(), this,
                            position, paddedAds, null, CollectionUtils.wrap(adViewHolder.adView));
                }
                adViewHolder.bindPosition(adCounter++);
            }
        } else if (item.viewType == -3) { // promo
            // Nothing to bind for the promo view
        } else if (item.viewType == -4) { // section header
            var viewHolder = ((HeaderViewHolder) holder);
            viewHolder.setText(((SectionHeaderItem) item).text);
        } else if (item.viewType == -5) { // button
            var viewHolder = ((ButtonViewHolder) holder);
            ButtonItem buttonItem = (ButtonItem) item;
            viewHolder.setButtonText(buttonItem.text);
            viewHolder.setIcon(buttonItem.iconRes);
            viewHolder.setButtonListener(buttonItem.listener);
            viewHolder.show();
        } else if (item.viewType == -6) { // footer
            var viewHolder = ((FooterViewHolder) holder);
            viewHolder.setActionListener(((FooterItem) item).listener);
        } else {
            bindItem(item.value, holder);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        adPending = false;
        if (viewType == -1) { // loading state
            final var inflater = LayoutInflater.from(parent.getContext());
            final LoadingStateView view = (LoadingStateView) inflater.inflate(R.layout.list_item_loading_state, parent, false);
            return new LoadingViewHolder(this, view);
        } else if (viewType == -2) { // ad
            Logger2.debug("AdView", "PagingRecyclerViewAdapter::onCreateViewHolder(): Create AdmobView");
            final AdMobView adMobView = new AdMobView(parent.getContext(), AdMobBanners.BannerType.EXTERNAL_SMALL, false);
            adMobView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The margin applies only in unpadded mode and never for premium users.
            int paddingSpace = (!paddedAds && !premium) ? parent.getResources().getDimensionPixelSize(R.dimen.snippet_ad_margin) : 0;
            adMobView.setPadding(0, paddingSpace, 0, paddingSpace);
            final AdViewHolder adViewHolder = new AdViewHolder(adMobView);
            // Not recyclable, so each ad row keeps its own AdMobView.
            adViewHolder.setIsRecyclable(false);
            return adViewHolder;
        } else if (viewType == -3) { // promo
            PromoView promoView = new PromoView(parent.getContext());
            promoView.setListener(this);
            promoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Padded only when padded mode is on and the user is not premium.
            promoView.setPadded(paddedAds && !premium);
            return new PromoViewHolder(promoView);
        } else if (viewType == -4) { // section header
            TextView header = new TextView(parent.getContext());
            int padding = DensityUtils.dpToPixels(parent.getContext(), 16.0f);
            header.setTextColor(ColorResolver.resolveColor(parent.getContext(),
                    LayoutHelper.isNightMode(parent.getContext()) ? com.zendelix.navigation.R.color.oa_white : com.zendelix.navigation.R.color.oa_black));
            header.setPadding(padding, padding, padding, padding);
            return new HeaderViewHolder(header);
        } else if (viewType == -5) { // button
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_button, parent, false);
            ButtonViewHolder viewHolder = new ButtonViewHolder(view);
            // We hide the button layout by default
            viewHolder.hide();
            return viewHolder;
        } else if (viewType == -6) { // footer
            // The style is read at creation, so a later setFooter call does not restyle existing
            // footer views.
            SnippetFooterView footer = new SnippetFooterView(parent.getContext(), null, footerStyle);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(DensityUtils.dpToPixels(parent.getContext(), 16.0f),0,0,0);
            footer.setLayoutParams(params);
            return new FooterViewHolder(footer);
        } else {
            return createItemViewHolder(parent, viewType);
        }
    }

    /**
     * A reload click loads at once, without the 250 ms delay of automatic paging.
     */
    private void onLoadMoreClicked(View ignored) {
        if (pager != null && pager.hasNext()) {
            setLoadingState(LoadingState.BUSY);
            pager.loadMore();
        }
    }

    /**
     * Remove all data items from the list (except for the loading state item).
     */
    public void clearItems() {
        // Every row before the loading row is reported as removed. Example: 8 rows gives 7 removed
        // from position 0, and the loading row ends up at position 0.
        final int lastIndex = items.size() - 1;
        items.clear();
        items.add(new LoadingItem());
        notifyItemRangeRemoved(0, lastIndex);
    }

    /**
     * Returns the data item at the given position. If the position belongs to the
     * loading item or is out of bounds, <code>null</code> is returned.
     */
    @Nullable
    public T getItem(int position) {
        // Null is returned for ad, promo, header, button and footer rows too, not only for the
        // loading row.
        if (position >= items.size() || position < 0) {
            return null;
        }
        final Item item = items.get(position);
        return item.value;
    }

    /**
     * Returns the total number of "real" data items (without the loading state item).
     */
    public int getItemDataCount() {
        int count = 0;
        for (Item item : items) {
            // Only rows with a non-null value count. A null element given to setItems is not
            // counted.
            if (item.value != null) {
                count++;
            }
        }
        return count;
    }

    @NonNull
    public List<T> getItems() {
        // A fresh list, so changing it does not touch the adapter.
        List<T> snippets = new ArrayList<>();
        for (final Item item : this.items) {
            if (item.value != null) {
                snippets.add(item.value);
            }
        }
        return snippets;
    }

    private void loadNextPage() {
        pager.loadMore();
    }

    public void setItemComparator(@Nullable ItemComparator<T> itemComparator) {
        this.itemComparator = itemComparator;
    }

    /**
     * Interface definition for a callback to be invoked when comparing a change
     * to the item collection.
     */
    public interface ItemComparator<T> {
        /**
         * Returns <code>true</code> if the two objects are the same.
         * <b>Note:</b> If the object is not immutable data class, you should not compare
         * their contents, but their distinctive attributes. E.g. comparing two JSON objects
         * with their "id" property does usually not result in different snippets getting
         * merged into one when their contents differs.
         *
         * @param oldItem the old item value
         * @param newItem the new item value
         * @return <code>true</code> if both items are the same, <code>false</code> otherwise
         */
        boolean areItemsEqual(@NonNull T oldItem, @NonNull T newItem);
    }

    /**
     * {@link RecyclerView.ViewHolder} implementation for the loading state view.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private final LoadingStateView loadingView;

        private PagingRecyclerViewAdapter<?> adapter;

        public LoadingViewHolder(PagingRecyclerViewAdapter<?> adapter, LoadingStateView view) {
            super(view);
            this.adapter = adapter;
            this.loadingView = view;
        }

        public void setMessage(String message) {
            loadingView.setMessage(message);
        }

        public void setOnReloadListener(@Nullable View.OnClickListener listener) {
            loadingView.setOnReloadClickListener(listener);
        }

        /**
         * Collapses the row to 0x0 when idle so the list shows no empty gap. The other listed
         * states take full width. Any unlisted state keeps the current size.
         */
        public void setState(LoadingState state) {
            loadingView.setState(state);

            // get layout parameters
            final ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            switch (loadingView.getState()) {
                case IDLE:
                    layoutParams.height = 0;
                    layoutParams.width = 0;
                    break;

                case BUSY:
                case BUSY_MESSAGE:
                case IDLE_MESSAGE:
                case ERRONEOUS:
                case ERRONEOUS_MESSAGE:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
            }
            // set new layout parameters
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * One adapter row. The value is null for every built-in row, and the view type is getItemKey
     * for data rows.
     */
    private class Item {
        private final T value;
        private final int viewType;

        public Item(T value, int viewType) {
            this.value = value;
            this.viewType = viewType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            try {
                Item item = (Item) o;
                if (viewType != item.viewType) return false;
                return Objects.equals(value, item.value);
            } catch (ClassCastException ignored) {
                Logger2.warning(getClass().getName(), "Failed casting.");
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which uses the same two fields.
            return value != null ? value.hashCode() * 31 + viewType : viewType;
        }
    }

    /**
     * All ad rows are equal to one another.
     */
    private class AdItem extends Item {
        private AdItem() {
            super(null, -2);
        }
    }

    private class PromoItem extends Item {
        private PromoItem() {
            super(null, -3);
        }
    }

    private class SectionHeaderItem extends Item {
        private final String text;

        private SectionHeaderItem(@NonNull String sectionTitle) {
            super(null, -4);
            this.text = sectionTitle;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            // The title is part of equality, so a renamed header counts as changed.
            if (!super.equals(obj)) return false;
            SectionHeaderItem o = (SectionHeaderItem) obj;
            return Objects.equals(this.text, o.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), text);
        }
    }

    /**
     * Text, icon and listener are not part of equality, so the diff never rebinds a button row for
     * a change in them.
     */
    private class ButtonItem extends Item {
        private final String text;
        private final int iconRes;
        private final View.OnClickListener listener;

        private ButtonItem(String text, int iconRes, View.OnClickListener listener) {
            super(null, -5);
            this.text = text;
            this.iconRes = iconRes;
            this.listener = listener;
        }

    }

    /**
     * The listener is not part of equality, so a diff does not rebind the footer for a new
     * listener.
     */
    private class FooterItem extends Item {

        private final View.OnClickListener listener;

        private FooterItem(View.OnClickListener listener) {
            super(null, -6);
            this.listener = listener;
        }
    }

    private class LoadingItem extends Item {
        private LoadingItem() {
            super(null, -1);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {

        private final AdMobView adView;

        public AdViewHolder(@NonNull AdMobView itemView) {
            super(itemView);
            adView = itemView;
        }

        public boolean isReady() {
            return adView.isLoaded();
        }

        /**
         * Only a loaded ad gets a position, and release follows setPosition.
         */
        public void bindPosition(int position) {
            if (isReady()) {
                adView.setPosition(position);
                adView.release();
            }
        }
    }

    private static class PromoViewHolder extends RecyclerView.ViewHolder {

        public PromoViewHolder(@NonNull PromoView itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public HeaderViewHolder(@NonNull TextView itemView) {
            super(itemView);
            textView = itemView;
        }

        public void setText(String text) {
            textView.setText(text);
        }
    }

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {

        private final ButtonWithCenteredIcon button;
        private final LinearLayout.LayoutParams params;

        public ButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
            params.height = 0;
            itemView.setLayoutParams(params);
        }

        public void setIcon(int iconRes) {
            button.setIcon(iconRes);
        }

        public void setButtonListener(View.OnClickListener listener) {
            button.setOnClickListener(listener);
        }

        public void setButtonText(String text) {
            button.setText(text);
        }

        public void show() {
            itemView.setVisibility(View.VISIBLE);
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        private final SnippetFooterView footerView;

        public FooterViewHolder(@NonNull SnippetFooterView itemView) {
            super(itemView);
            footerView = itemView;
        }

        public void setActionListener(View.OnClickListener listener) {
            footerView.setSnippetActionListener(listener);
        }

    }

    /**
     * This adapter calls both methods only from the main thread.
     */
    public interface Pager2 {
        void loadMore();

        boolean hasNext();
    }
}
