/*
 * Shows a bottom-sheet dialog in which the user adds one or more OOI ids to a basket. The ids
 * arrive through the arguments that the static factories build. onCreate copies them into an
 * insertion-ordered set, and onActivityCreated starts observing the view model's basket LiveData,
 * so every state change reaches onChanged. onChanged sets up the create-list button from the
 * user's membership, drives the loading view, and fills the adapter once through populateBaskets.
 * A basket tap, or a confirmed create-list dialog, calls saveToBasket on the view model; the
 * BOOKMARKED state that follows notifies the listener, requests a sync and dismisses the sheet.
 */
package app.avalanche;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.navigation.R;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DisplayOptions;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.dialog.AlertDialogFragment;
import app.dialog.BaseDialogFragment;
import app.menu.OoiNavigator;
import app.paging.TreeItemAdapter;
import app.ui.binding.LayoutHolder;
import colors.ColorResolver;
import app.viewmodel.BasketBookmarkViewModel;
import app.viewmodel.ViewState;
import purchase.PurchaseSettings;

/**
 * The sheet is both the LiveData observer and the button listener for the alert dialogs it opens,
 * so the load, reload, save and dialog flows all return to this one instance.
 */
public class BookmarkBottomSheet extends BaseDialogFragment implements AlertDialogFragment.ButtonClickListener, Observer<ViewState<BasketBookmarkViewModel.BasketStatus, BasketBookmarkViewModel.BasketData>> {
    /**
     * For listening on basket changes.
     */
    public interface BookmarkListener {
        /**
         * Is called when the OOI was bookmarked to a basket.
         *
         * @param basketSnippet the bookmarked basket
         * @param ooiIds the bookmarked ids
         */
        void onBasketBookmarked(BookmarkBottomSheet bookmarkBottomSheet, BasketSnippet basketSnippet, Set<String> ooiIds);
    }

    public static BookmarkBottomSheet newInstanceFromSnippet(OoiSnippet ooiSnippet) {
        // Wraps the snippet's single id; with exactly one id the adapter can highlight the baskets
        // that already contain it.
        return newInstance(ooiSnippet.getId());
    }

    public static BookmarkBottomSheet newInstanceFromIds(List<String> ooiIdList) {
        // An empty list becomes an empty array, which newInstance rejects with
        // IllegalArgumentException.
        return newInstance(ooiIdList.toArray(new String[0]));
    }

    public static BookmarkBottomSheet newInstance(String... ooiIds) {
        // Null or empty varargs are rejected here, so onCreate can rely on a non-empty id array.
        if (ooiIds == null || ooiIds.length == 0) {
            throw new IllegalArgumentException("ooiIds must not be null or empty");
        }
        // Title resource, ids and the start_expanded flag go into the arguments bundle, which
        // survives recreation of the fragment, unlike fields.
        final Bundle arguments = new Bundle();
        arguments.putInt(ARG_DIALOG_TITLE_ID, R.string.copyToList);
        arguments.putStringArray(ARG_OOI_ID_LIST, ooiIds);
        arguments.putBoolean("start_expanded", true);
        final BookmarkBottomSheet fragment = new BookmarkBottomSheet();
        fragment.setArguments(arguments);
        return fragment;
    }

    private static final String ARG_DIALOG_TITLE_ID = "module_title_id";
    private static final String ARG_OOI_ID_LIST = "ooi_id_list";

    /**
     * onClick tells the two alert dialogs apart by these tags, so they must stay distinct.
     */
    public static final String DIALOG_TAG_CREATE_LIST = "create_list_dialog";
    public static final String DIALOG_TAG_CREATE_LIST_PRO_BARRIER = "create_list_pro_barrier_dialog";

    /*
     * UI
     */

    public Button createListButton;
    /**
     * The view fields are assigned in onCreateView and stay null until then, or for good if the
     * fragment has no arguments.
     */
    public LoadingStateView loadingView;
    public RecyclerView recyclerView;

    /*
     * Delegates
     */

    @BaseFragment.Delegate
    public BookmarkListener listener;

    /*
     * Logic
     */

    public BasketBookmarkViewModel viewModel;
    public BasketAdapter adapter;
    /**
     * De-duplicated ids in first-seen order, e.g. ["a","b","a"] becomes {a, b}; filled in onCreate
     * and passed unchanged to every save.
     */
    public Set<String> ooiIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] ooiIdArray = null;
        if (getArguments() != null) {
            ooiIdArray = getArguments().getStringArray(ARG_OOI_ID_LIST);
        }
        // Throws if there are no arguments or no id array, for example when the sheet was built
        // with the plain constructor rather than a factory.
        if (ooiIdArray == null) {
            throw new IllegalArgumentException("ooi id list must not be null");
        }
        ooiIds = new LinkedHashSet<>(Arrays.asList(ooiIdArray));

        // Scoped to this fragment, so the model and the state it has loaded outlive configuration
        // changes of the sheet.
        viewModel = new ViewModelProvider(this).get(BasketBookmarkViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder layoutHolder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_bookmark_bottom_sheet_dialog, inflater, container);

        // Without arguments the bare layout is returned and the adapter, loading view, recycler
        // view and button are never set.
        if (getArguments() == null) {
            return layoutHolder.getView();
        }

        // The title is a string resource id taken from the arguments; the factory always stores
        // copyToList.
        String titleText = getString(getArguments().getInt(ARG_DIALOG_TITLE_ID));
        ((TextView) layoutHolder.findView(com.huawei.wearengine.R.id.title)).setText(titleText);

        loadingView = (LoadingStateView) layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.loading_state);

        // set up the recycler view
        recyclerView = (RecyclerView) layoutHolder.findView(com.zendelix.skyline.R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BasketAdapter();
        recyclerView.setAdapter(adapter);

        createListButton = (Button) layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_create_list);

        return layoutHolder.getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this sheet as observer, using the owner returned by getDelegate as the
        // lifecycle owner, after the view fields exist, because onChanged writes to them.
        viewModel.loadBaskets().observe(getDelegate(), this);
    }

    // Create list button listener
    public final void onCreateListClicked(View view) {
        // Opens a text-input dialog for the new list's name; its positive button comes back
        // through onClick under DIALOG_TAG_CREATE_LIST. Only pro users get this handler.
        final AlertDialogFragment fragment = AlertDialogFragment.builder()
                .setTitle(getString(R.string.list_create))
                .setCancelableOnTouchOutside(true)
                .setTextInput(true)
                .setTextInputHint(getString(R.string.poi_title))
                .setPositiveButton(getString(R.string.create))
                .build();

        showDialog(fragment, DIALOG_TAG_CREATE_LIST);
    }

    // Create list button pro barrier listener
    public final void onProBarrierClicked(View view) {
        // Shown instead of the create dialog to non-pro users when pro upgrades are enabled; its
        // positive button opens the help page in onClick.
        final AlertDialogFragment fragment = AlertDialogFragment.builder()
                .setTitle(getString(R.string.alert_createlist_nopro_head))
                .setMessage(getString(R.string.alert_createlist_nopro_text))
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.cancel))
                .build();

        showDialog(fragment, DIALOG_TAG_CREATE_LIST_PRO_BARRIER);
    }

    // Reload baskets listener
    public final void onReloadClicked(View view) {
        // Starts a fresh load and observes the returned LiveData with this same observer; the
        // ERROR branch wires this method as the retry handler.
        viewModel.reloadBaskets().observe(getDelegate(), this);
    }

    // UI change listener
    @Override
    public void onChanged(ViewState<BasketBookmarkViewModel.BasketStatus, BasketBookmarkViewModel.BasketData> viewState) {
        // A null state is ignored, leaving the UI as it was.
        if (viewState == null) {
            return;
        }

        final User user = viewState.getData() != null ? viewState.getData().getUser() : null;

        // Create list button enabled depending of pro state.
        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            createListButton.setActivated(true);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null, requireContext().getDrawable(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pro_checked), null);
            createListButton.setOnClickListener(this::onCreateListClicked);
        } else
        // Show barrier only if Pro-Upgrades are activated
        if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
            createListButton.setActivated(false);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null, requireContext().getDrawable(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pro_group_b_24dp), null);
            createListButton.setOnClickListener(this::onProBarrierClicked);
        } else {
            createListButton.setVisibility(View.GONE);
        }


        // ERROR and both loading states only change the loading view; the loaded and bookmarking
        // states also pass the user and snippets to populateBaskets.
        switch (viewState.getState()) {
            case ERROR:
                loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS);
                // retry
                loadingView.setOnReloadClickListener(this::onReloadClicked);
                break;
            case LOADING_BASKETS:
                loadingView.setState(LoadingStateView.LoadingState.BUSY);
                break;
            case LOADED_BASKETS:
                loadingView.setState(LoadingStateView.LoadingState.IDLE);

                if (viewState.getData() != null) {
                    populateBaskets(viewState.getData().getUser(), viewState.getData().getBasketSnippets());
                }
                break;
            case BOOKMARKING:
                // During a save the list is populated as well as shown busy; populateBaskets
                // ignores the call once items are present, so nothing is rebuilt.
                loadingView.setState(LoadingStateView.LoadingState.BUSY);

                if (viewState.getData() != null) {
                    populateBaskets(viewState.getData().getUser(), viewState.getData().getBasketSnippets());
                }
                break;
            case BOOKMARKED:
                loadingView.setState(LoadingStateView.LoadingState.IDLE);

                if (viewState.getData() != null) {
                    Basket basket = viewState.getData().getBasket();

                    // The listener receives the saved Basket together with the full id set, and
                    // only when a basket is present.
                    if (listener != null && basket != null) {
                        listener.onBasketBookmarked(this, basket, ooiIds);
                    }

                    // Saving into the MY_MAP basket also syncs the MY_MAP repository; any other
                    // basket syncs only the baskets repository.
                    if (basket != null && basket.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
                    } else {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS);
                    }
                }
                // The sheet closes on BOOKMARKED even when the state carries no data.
                dismiss();
                break;
        }
    }

    public final void populateBaskets(User user, List<BasketSnippet> baskets) {
        // Fills the adapter only while it is empty, so later states neither re-sort the list nor
        // add a second decoration.
        int currentCount = adapter.getItemCount();
        if (currentCount == 0) {
            adapter.updateItems(user, ooiIds, baskets);

            // add a decorator between "My Map" and "Lists"
            if (adapter.getItemCount() > BasketsRepository.BasketId.values().length - 1) {
                recyclerView.addItemDecoration(new TreeItemAdapter(requireContext(),
                        DisplayOptions.newBuilder()
                                .setBold(true)
                                .setTextSize(32)
                                .build(),
                        new Integer[]{BasketsRepository.BasketId.values().length - 1}));
            }

            isAnyDialogShowing();
        }
    }

    /*
     * RecyclerView Adapter
     */

    public class BasketAdapter extends RecyclerView.Adapter<BasketViewHolder> {
        public final List<BasketSnippet> items = new ArrayList<>();
        public final Set<String> bookmarkedIds = new HashSet<>();

        public void updateItems(User user, Set<String> ooiIds, List<BasketSnippet> items) {
            // Highlights are recomputed from scratch, and only when exactly one OOI id is given;
            // with several ids no basket is marked.
            bookmarkedIds.clear();

            boolean isProUser = user != null && user.getMembership() != null && user.getMembership().isProUser();

            if (ooiIds.size() == 1) {
                bookmarkedIds.addAll(RepositoryManager.instance(requireContext()).getBaskets().getContainingBaskets(ooiIds.iterator().next()));
            }

            // update the backing list
            this.items.clear();
            if (items != null) {
                // put the reserved baskets at the beginning, everything else follows in the given order
                Set<String> reservedIds = new HashSet<>();
                for (BasketsRepository.BasketId reservedId : BasketsRepository.BasketId.values()) {
                    reservedIds.add(reservedId.getLocalId());
                }

                List<BasketSnippet> remaining = new ArrayList<>();
                for (BasketSnippet item : items) {
                    if (reservedIds.contains(item.getId())) {

                        // don't show "my map" baskets if the user is not pro
                        if (item.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId()) && !isProUser) {
                            continue;
                        }

                        this.items.add(item);
                    } else {
                        remaining.add(item);
                    }
                }
                this.items.addAll(remaining);
            }

            // The whole list was replaced, so every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public BasketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BasketViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.list_item_bookmark_bottom_sheet_dialog, parent, false));
        }

        @Override
        public void onBindViewHolder(BasketViewHolder holder, int position) {
            BasketSnippet basket = items.get(position);
            holder.titleView.setText(basket.getTitle());

            // The icon follows the reserved id; any other basket gets the generic list icon.
            if (basket.getId().equals(BasketsRepository.BasketId.DEFAULT.getLocalId())) {
                holder.iconView.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_bookmark_24dp);
            } else if (basket.getId().equals(BasketsRepository.BasketId.DONE.getLocalId())) {
                holder.iconView.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_checkmark_24dp);
            } else if (basket.getId().equals(BasketsRepository.BasketId.PLANNED.getLocalId())) {
                holder.iconView.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_eye_24dp);
            } else if (basket.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                holder.iconView.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_my_map_24dp);
            } else {
                holder.iconView.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_list_24dp);
            }

            // highlight baskets that already contain the OOI
            if (bookmarkedIds.contains(basket.getId())) {
                // A basket that already contains the OOI is tinted with the group B color at alpha
                // 200 of 255.
                final int groupBColor = ColorResolver.resolveColor(requireContext(), R.color.customer_colors__group_b);

                holder.iconView.setColorFilter(Color.argb(200, Color.red(groupBColor), Color.green(groupBColor), Color.blue(groupBColor)));
            } else {
                // The filter is cleared explicitly because recycled holders may carry a tint from
                // an earlier row.
                holder.iconView.setColorFilter(null);
            }

            // The click handler captures this row's basket at bind time.
            holder.itemView.setOnClickListener(v -> onBasketClicked(basket, v));
        }

        public final void onBasketClicked(BasketSnippet basket, View view) {
            // Saves into an existing basket by id with no name, whereas the create-list path
            // passes no id and the typed name.
            viewModel.saveToBasket(basket.getId(), null, ooiIds);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The views are looked up once per holder, so binding does not search the layout again.
     */
    public static class BasketViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;

        public BasketViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(com.huawei.wearengine.R.id.text);
            iconView = itemView.findViewById(com.huawei.wearengine.R.id.image);
        }
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Only positive buttons act; other buttons and unknown tags fall through without effect.
        final String fragmentTag = fragment.getTag();

        // create list dialog
        if (DIALOG_TAG_CREATE_LIST.equals(fragmentTag) && which == DialogInterface.BUTTON_POSITIVE) {
            String inputValue = fragment.getTextInputValue();

            // The typed name is passed with a null id, so a new list is requested; the result
            // arrives through onChanged.
            viewModel.saveToBasket(null, inputValue, ooiIds);
        }

        // pro barrier dialog
        if (DIALOG_TAG_CREATE_LIST_PRO_BARRIER.equals(fragmentTag) && which == DialogInterface.BUTTON_POSITIVE) {
            // Opens the help page about creating lists.
            OoiNavigator.showKnowledgePage(this, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.CREATE_LIST));
        }
    }
}
