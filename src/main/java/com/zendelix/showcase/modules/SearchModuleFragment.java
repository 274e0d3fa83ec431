/*
 * Runs a search screen that combines a map, a search bar with suggestions, and a results list.
 * onCreateView hosts SearchFragment and SuggestFragment as child fragments and adds its own
 * floating controls: a pro button, a start/end-search card, a no-results view and an optional
 * travel-guide card. Search bar and suggestion callbacks flow into the apply*Query methods, which
 * wrap each query in a FilterQuerySource or QuerySource and pass it to showResultsList. Results
 * return through onItemsLoaded, which drives the empty state and the widening bounding-box
 * fallback, while camera-idle events re-run the current query for the visible map box.
 * createMapConfig recomputes map padding and animates the floating controls;
 * zoomToBboxForNextResults and fallbackBoundingBox survive recreation through onSaveInstanceState
 * and onCreate.
 */
package com.zendelix.showcase.modules;

import static display.DensityUtils.dpToPx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionButton;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction;
import com.zendelix.showcase.map.MapConfig;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.offline.OfflineDownloadDialog;
import com.zendelix.showcase.offline.SaveOfflineService;

import app.avalanche.KnowledgePageSliderDialogFragment;
import app.avalanche.KnowledgePageFragment;
import app.content.FilterQuerySource;
import app.content.OoiDataSource;
import app.content.QuerySource;
import display.DensityUtils;
import utils.GeocodeGuard;
import display.ScreenMetrics;
import app.dialog.AlertDialogFragment;
import filterpanel.FilterItem;
import app.extensions.FragmentTransactionKt;
import statistics.MetricsCalculator;
import app.livedata.UserDataSource;
import positioning.LocationProvider;
import app.menu.OoiNavigator;
import app.navigation.MainMenuItem;
import app.navigation.MyPageFilterStore;
import app.overlay.PagerData;
import app.quadelia.ListFragmentBase;
import colors.ColorResolver;
import app.search.FilterPreferences;
import app.search.SearchFragment;
import app.search.SuggestFragment;
import app.settings.DeepLinkRouter;
import app.snippets.SnippetListFragment;
import app.ui.MembershipGates;
import app.viewmodel.MapViewModel;
import app.viewmodel.RegionSearchViewModel;
import app.views.NoResultsView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

import purchase.PurchaseSettings;
import app.snippet.FragmentTagHelper;
import app.snippet.LayoutHelper;
import app.snippet.Logger2;
import app.snippet.SnippetFactoryKt;

/**
 * Listens to the search bar, the suggestion list, the content tabs and toolbar menu clicks, so
 * every user-facing search input is routed through this one module.
 */
public class SearchModuleFragment extends MapListModuleFragment implements SearchFragment.Listener, SuggestFragment.Listener, TabLayout.OnTabSelectedListener,
        Toolbar.OnMenuItemClickListener {

    /**
     * Returned by getSimpleClassName as this module's identifier.
     */
    public static final String TAG;

    static {
        TAG = "o0";
    }

    /**
     * Built in onCreateView and kept GONE until onSearchAvailabilityChanged shows it;
     * createMapConfig animates its alpha and offsets on every layout pass.
     */
    public AutoSizeFloatingActionButton proButton;

    /**
     * Click runs searchInCurrentArea; updateLayout switches its label, icon and colours between
     * the start-search and end-search look depending on whether a FILTER source is active.
     */
    public CardTextView startSearchButton;

    /**
     * Stays null unless the travel_guide__enabled resource is true, so every use checks for null
     * first.
     */
    public CardTextView travelGuideButton;

    /**
     * Overlay for empty result pages; onItemsLoaded fills and shows it, while createMapConfig and
     * the suggest back-stack listener hide it again.
     */
    public NoResultsView noResultsView;

    /**
     * Decides whether computeBoundingBox lets super zoom to the results; it is rewritten at the
     * end of each onItemsLoaded and saved across recreation.
     */
    public boolean zoomToBboxForNextResults;

    public RegionSearchViewModel viewModel;

    /**
     * Last rounded map zoom; -1 until the map first reports one, and createMapConfig leaves the
     * travel-guide card alone while it is negative.
     */
    public int zoomLevel;

    /**
     * Set by user gestures (scroll end, scale end, locate-me) and consumed once in onMapIdle, so
     * only a moved camera triggers a new area search.
     */
    public boolean mapMoved;

    /**
     * Mirrors whether the snippet view model has a selection; createMapConfig treats it like a
     * visible snippet when hiding the floating buttons.
     */
    public boolean mapBusy;

    public SuggestFragment suggestFragment;

    /**
     * Bounding box that a forwarded bottom-bar filter arrived with; applyZeroResultsBoundingBox
     * only widens the search while the active box still equals this value.
     */
    public BoundingBox fallbackBoundingBox;

    /**
     * Persistent filter preferences; area searches and route searches start from the query stored
     * here, and suggestion or intent filters are written back to it.
     */
    public FilterPreferences searchQueryHolder;

    public SearchFragment searchFragment;

    /**
     * Toolbar of the end app bar; in split screen the download and module menus go here instead of
     * into the search bar.
     */
    public Toolbar endToolbar;

    /**
     * Kept in a field so onDestroyView can unregister exactly the listener onCreateView
     * registered.
     */
    private FragmentManager.OnBackStackChangedListener suggestBackStackListener;

    /**
     * Shortest factory: navigation switch shown, start tab 0, no navigation items and no list
     * builder.
     */
    public static SearchModuleFragment newInstance(@Nullable String title) {
        SearchModuleFragment module = new SearchModuleFragment();
        module.setArguments(createArguments(title, true, 0, null, null));
        return module;
    }

    /**
     * Same defaults as above, but the builder's arguments are merged in so the module can open
     * with a preset list.
     */
    public static SearchModuleFragment newInstance(@Nullable String title, @NonNull SnippetListFragment.Builder builder) {
        SearchModuleFragment module = new SearchModuleFragment();
        module.setArguments(createArguments(title, true, 0, null, builder));
        return module;
    }

    public static SearchModuleFragment newInstance(@Nullable String title, @Nullable NavigationViewItem[] navigationItems,
                                                   @NonNull SnippetListFragment.Builder builder) {
        SearchModuleFragment module = new SearchModuleFragment();
        module.setArguments(createArguments(title, true, 0, navigationItems, builder));
        return module;
    }

    /**
     * Delegates to the full factory with no navigation items, the tab layout disabled and no main
     * menu item.
     */
    public static SearchModuleFragment newInstance(@Nullable String title, boolean showNavigationSwitch,
                                                   @NonNull SnippetListFragment.Builder builder) {
        return newInstance(title, showNavigationSwitch, 0, null, builder, false, null);
    }

    public static SearchModuleFragment newInstance(@Nullable String title, boolean showNavigationSwitch, int startTab,
                                                   @NonNull SnippetListFragment.Builder builder) {
        return newInstance(title, showNavigationSwitch, startTab, null, builder, false, null);
    }

    /**
     * Full factory; unlike the shorter overloads it builds its bundle with buildArguments so the
     * tab-layout flag and main menu item are also stored.
     */
    public static SearchModuleFragment newInstance(@Nullable String title, boolean showNavigationSwitch, int startTab,
                                                   @Nullable NavigationViewItem[] navigationItems,
                                                   @NonNull SnippetListFragment.Builder builder,
                                                   boolean enableTabLayout,
                                                   MainMenuItem mainMenuItem) {
        SearchModuleFragment module = new SearchModuleFragment();
        module.setArguments(
                buildArguments(title, showNavigationSwitch, startTab, navigationItems, builder, enableTabLayout,
                        mainMenuItem));
        return module;
    }

    /**
     * Returns false only when the query has exactly one type and that type is USER, BASKET,
     * ORGANIZATION, GUIDE or REGION. A null query, null types, an empty set or two or more types
     * all count as searchable, so {USER} gives false while {USER, GUIDE} gives true.
     */
    public static boolean isSearchableType(@Nullable FilterQueryX filterQuery) {
        if (filterQuery != null && filterQuery.getTypes() != null && filterQuery.getTypes().size() == 1) {
            SearchType type = filterQuery.getTypes().iterator().next();
            return !(type == SearchType.USER || type == SearchType.BASKET || type == SearchType.ORGANIZATION || type == SearchType.GUIDE || type == SearchType.REGION);
        }
        return true;
    }

    /**
     * Static so a lambda in handleIntentData can pass the parsed camera once the map interaction
     * is available.
     */
    public static void moveCameraTo(CameraPosition parsedCamera, MapInteraction mapInteraction) {
        mapInteraction.moveCamera(parsedCamera);
    }

    /**
     * Super handles the event first; this override then adds the search-specific reactions.
     */
    @Override
    public void onMapEvent(@Nullable MapFragment mapFragment, @NonNull MapFragment.MapEvent event) {
        super.onMapEvent(mapFragment, event);

        switch (event) {
            case OFFLINE_SAVING_AVAILABLE:
                refreshToolbarMenu(true);
                break;
            case OFFLINE_SAVING_UNAVAILABLE:
                refreshToolbarMenu(false);
                break;
            // Both a download panel and fullscreen mode need the search bar out of the way, so
            // they share the collapse.
            case DOWNLOAD_SHOW:
            case FULLSCREEN_ENABLED:
                searchFragment.collapseSearch();
                break;
            case LOCATE_ME_BUTTON_CLICKED:
                mapMoved = true;
                break;
            // Camera idle work needs the live map, so it is deferred through withMapInteraction to
            // onMapIdle.
            case CAMERA_IDLE:
                withMapInteraction(this::onMapIdle);
                break;
            case MAP_SCROLL_END:
            case MAP_SCALE_END:
                mapMoved = true;
                break;
            default:
                break;
        }
    }

    /**
     * Rounds the zoom before comparing, so 11.4 and 11.6 count as levels 11 and 12, and the
     * padding provider is refreshed only when that rounded level changes. The area search below
     * runs only if mapMoved was set by a gesture since the last idle.
     */
    public final void onMapIdle(@NonNull MapInteraction mapInteraction) {
        boolean isZoomChanged = ((int) Math.round(mapInteraction.getZoom()) != zoomLevel);
        zoomLevel = (int) Math.round(mapInteraction.getZoom());
        final ToolbarFragment.PaddingProvider provider = getPaddingProvider();
        if (isZoomChanged && provider != null) {
            provider.update();
        }

        // only search again after the map has been moved
        if (mapMoved) {
            // The visible box is read before mapMoved is cleared, and clearing it means a later
            // idle without a new gesture does not search again.
            BoundingBox visibleBox = mapInteraction.getVisibleBox();
            mapMoved = false;
            final OoiDataSource listDataSource = getListDataSource();
            // Re-filtering happens only on the map tab with no snippet sheet or selected snippet,
            // so an open snippet never has its list replaced under it.
            if ("navigation_item_map".equals(getNavigationManager().getSelectedTag())
                    && !isMapSnippetShown()
                    && listDataSource != null
                    && !getSnippetViewModel().hasSelectedSnippet()) {
                if (listDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                    // A FILTER source keeps every criterion and swaps in the visible box as its
                    // bounding box.
                    applyFilterQuery(((FilterQuerySource) listDataSource).getFilterQuery().newBuilder().boundingBox(visibleBox).build(),
                            getNavigationManager().getSelectedTag());
                } else if (listDataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                    // Repository queries are not re-scoped while the second list fragment is
                    // active; otherwise their embedded filter query gets the visible box.
                    boolean isSearchFragmentActive =
                            getActiveFragment() != null && Objects.equals(getActiveFragment().getTag(), "ooi_list_second_fragment");
                    if (!isSearchFragmentActive) {
                        RepositoryQuery query = ((QuerySource) listDataSource).getRepositoryQuery();
                        if (query != null && query.mFilterQuery != null) {
                            applyRepositoryQuery(query.newBuilder()
                                    .filterQuery(query.mFilterQuery.newBuilder().boundingBox(visibleBox).build())
                                    .build(), getNavigationManager().getSelectedTag());
                        }
                    }
                }
            }
            // Region lookup for the travel guide runs on every moved idle, whether or not the list
            // was re-filtered.
            viewModel.searchRegions(visibleBox);
        }
    }

    /**
     * The second-list tab gets an expand, collapse and clear sequence that empties and closes the
     * search bar; any other tab inflates the module menu id stored in the arguments, skipped when
     * it is 0. refreshToolbarMenu applies the same rule.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getTag() != null && tab.getTag().equals("ooi_list_second_fragment")) {
            searchFragment.expandSearch();
            searchFragment.collapseSearch();
            searchFragment.clearSearchText();
        } else {
            int menuId = getArguments() != null ? getArguments().getInt("module_toolbar_menu_id", 0) : 0;
            if (menuId != 0) {
                searchFragment.inflateToolbarMenu(menuId);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting a tab reapplies the same search bar state as selecting it.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    /**
     * Returns before touching the card when the layout helper reports no dark-mode support;
     * otherwise the travel-guide card follows the map's dark or light state.
     */
    @Override
    public void onDarkMapChanged(boolean isDark) {
        super.onDarkMapChanged(isDark);
        if (!LayoutHelper.isDarkModeSupported(requireContext())) {
            return;
        }
        CardView travelGuideCard = travelGuideButton;
        if (travelGuideCard != null) {
            travelGuideCard.setCardBackgroundColor(ColorResolver.getColor(requireContext(),
                    isDark ? de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_3f
                           : com.zendelix.navigation.R.color.oa_white));
        }
    }

    @Override
    public String getSimpleClassName() {
        return TAG;
    }

    /**
     * Repository sources use the base page size; filter sources and a missing source use 25 per
     * page.
     */
    @Override
    public int getPageSize() {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            return super.getPageSize();
        }
        return 25;
    }

    /**
     * Keeps the tabs from the arguments while the search matches them; otherwise searchable
     * filters get map and list, and non-searchable types get only the list.
     */
    @Override
    public NavigationViewItem[] getNavigationViewItems() {
        if (isSameSearchAsArguments()) {
            return super.getNavigationViewItems();
        }
        return isFilterSearchNotType() ?
               new NavigationViewItem[]{NavigationViewItem.MAP, NavigationViewItem.LIST} :
               new NavigationViewItem[]{NavigationViewItem.LIST};
    }

    /**
     * mapBusy tracks whether a snippet is selected, which can differ from the sheet being shown.
     */
    @Override
    public void onSnippetShown(MapSnippetFragment fragment, OoiSnippet item) {
        mapBusy = getSnippetViewModel().hasSelectedSnippet();
        super.onSnippetShown(fragment, item);
    }

    @Override
    public void onSnippetSelected(MapSnippetFragment fragment, OoiSnippet item) {
        mapBusy = getSnippetViewModel().hasSelectedSnippet();
        super.onSnippetSelected(fragment, item);
    }

    /**
     * Closing always clears mapBusy, whatever the selection state was.
     */
    @Override
    public void onSnippetClosed(MapSnippetFragment fragment, OoiSnippet item, boolean wasVisible) {
        mapBusy = false;
        super.onSnippetClosed(fragment, item, wasVisible);
    }

    /**
     * After super applies the chosen filter item, the resulting query is persisted: a FILTER query
     * goes to FilterPreferences and a repository query to MyPageFilterStore. A null query is not
     * stored.
     */
    @Override
    public void onSuggestionSelected(final FilterItem filterItem) {
        super.onSuggestionSelected(filterItem);
        if (searchFragment != null) {
            searchFragment.collapseSearch();
        }
        updateSearchButtons();
        final OoiDataSource ooiDataSource = getListDataSource();
        if (ooiDataSource != null && ooiDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            FilterQueryX filterQueryX = ((FilterQuerySource) ooiDataSource).getFilterQuery();
            if (filterQueryX != null) {
                searchQueryHolder.setFilterQuery(filterQueryX);
            }
        } else if (ooiDataSource != null && ooiDataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            RepositoryQuery repositoryQuery = ((QuerySource) ooiDataSource).getRepositoryQuery();
            if (repositoryQuery != null) {
                MyPageFilterStore myPageFilterStore = MyPageFilterStore.create(requireContext());
                myPageFilterStore.saveFilter(repositoryQuery);
            }
        }
    }

    /**
     * Repository sources are saved and passed on unchanged. A filter of a non-searchable type,
     * such as {USER}, is passed on as a copy with region and bounding box removed, keeping the
     * original filter origin and sort order.
     */
    @Override
    public void onFilterUpdated(
            final FilterModuleFragment filterFragment,
            final OoiDataSource dataSource) {

        final boolean isRepositoryDataSourceType = dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY;
        if (isRepositoryDataSourceType) {
            RepositoryQuery query = ((QuerySource) dataSource).getRepositoryQuery();
            if (query != null) {
                final MyPageFilterStore pageFilterStore = MyPageFilterStore.create(requireContext());
                pageFilterStore.saveFilter(query);
            }
            super.onFilterUpdated(filterFragment, dataSource);
        } else {
            boolean firstTimeFilterChanged = false;
            if (dataSource.getType() == OoiDataSource.DataSourceType.FILTER &&
                    !isSearchableType(((FilterQuerySource) dataSource).getFilterQuery())) {

                FilterQueryX filterQueryX = ((FilterQuerySource) dataSource).getFilterQuery();

                // Example: a {GUIDE} filter that has a region and a box reaches super as the same
                // filter with both set to null.
                final OoiDataSource emptySearch = new FilterQuerySource(
                        filterQueryX.newBuilder().region(null).boundingBox(null).build());

                emptySearch.setFilterOrigin(dataSource.getFilterOrigin());
                emptySearch.setSortOrder(dataSource.getSortOrder());
                super.onFilterUpdated(filterFragment, emptySearch);

                firstTimeFilterChanged = true;
            }
            // The flag makes sure super.onFilterUpdated runs exactly once, with either the
            // stripped source or the original one.
            if (!firstTimeFilterChanged) {
                super.onFilterUpdated(filterFragment, dataSource);
            }
        }
    }

    /**
     * Non-searchable filters have no map tab (see getNavigationViewItems), so the list item is
     * selected before super rebuilds navigation.
     */
    @Override
    public void refreshNavigation() {
        if (!isFilterSearchNotType()) {
            getNavigationManager().selectItem("item_list", true);
        }
        super.refreshNavigation();
    }

    /**
     * Restores the download or module menu from the current map region each time the fragment
     * starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        withMapInteraction(this::updateMenuForInteraction);
    }

    /**
     * viewModel is created in onCreate, so it is available here. Ad snippets are observed only
     * with map search enabled and a missing or FILTER source, because onResultsChanged pushes them
     * straight into the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSnippetViewModel().getLoadState().observe(getLifecycleOwner(), this::onSyncStateChanged);

        viewModel.getVisibleRegion().observe(getLifecycleOwner(), this::onRegionChanged);

        final OoiDataSource dataSource = getListDataSource();
        if (isMapSearchEnabled() && (dataSource == null || dataSource.getType() == OoiDataSource.DataSourceType.FILTER)) {
            viewModel.getAdsSnippets().observe(getLifecycleOwner(), this::onResultsChanged);
        }

        // init zoom
        withMapInteraction(this::updateZoomLevel);
    }

    /**
     * Even as a bottom-bar item, the module stops counting as one while the suggestion list is
     * visible on a non-split screen, which in turn shows the search back button.
     */
    @Override
    public boolean isBottomBarItem() {
        boolean isVisibleBottomBarItem = super.isBottomBarItem();
        if (isVisibleBottomBarItem) {
            if (isSplitScreenEnabled()) {
                return true;
            }
            return suggestFragment == null || !suggestFragment.isVisible();
        }
        return isVisibleBottomBarItem;
    }

    /**
     * State is restored here, before any view exists: zoomLevel starts at -1 and mapMoved and
     * mapBusy start false. The map impression is tracked only when this is not a
     * configuration-change recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(RegionSearchViewModel.class);

        zoomLevel = -1;

        mapBusy = false;
        zoomToBboxForNextResults =
                savedInstanceState != null && savedInstanceState.getBoolean("state_zoom_to_bbox_for_next_results", false);

        fallbackBoundingBox = savedInstanceState != null ? BundleUtils.getBoundingBox(savedInstanceState,
                "state_cached_fallback_search_bounding_box") : null;

        searchQueryHolder = FilterPreferences.create(requireContext());

        mapMoved = false;

        // Keeps the search bar back button in step with the child back stack; see
        // onChildBackStackChanged.
        getChildFragmentManager().addOnBackStackChangedListener(this::onChildBackStackChanged);

        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.MAP);
        }
    }

    /**
     * Builds the floating controls on top of the view from super, reuses or creates the search and
     * suggest child fragments, and hides the search buttons when the module was opened with a
     * repository source or a preset data source.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // map init failed, app is leaving
        if (contentView == null) {
            // Super returns null when map init failed; nothing here can be built without a parent
            // view.
            return null;
        }

        final OoiDataSource dataSource = getListDataSource();
        final boolean isRepositoryType = dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY;

        ViewGroup parent = (ViewGroup) contentView;

        Context context = requireContext();
        // The pro button starts GONE; onSearchAvailabilityChanged decides whether it appears.
        proButton = new AutoSizeFloatingActionButton(context);

        // pro button
        int[] margins = new int[]{dpToPx(context, 8), 0, 0, dpToPx(context, 80)};
        ViewGroup.MarginLayoutParams params = createCardLayoutParams(Gravity.START | Gravity.BOTTOM, margins);
        proButton.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pro);
        proButton.setColorFilter(ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white));
        proButton.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.getColor(context,
                de.alpstein.alpregio.HistorischesWeserbergland.R.color.pro_blue_mid)));
        proButton.setVisibility(View.GONE);
        parent.addView(proButton, params);
        proButton.setOnClickListener(this::onProButtonClicked);

        final AppBarLayout controlsContainerStartLayout = contentView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.app_bar_start);
        Toolbar startToolbar = controlsContainerStartLayout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.toolbar);
        // The start app bar's own toolbar is hidden because the search fragment occupies that app
        // bar's container instead.
        startToolbar.setVisibility(View.GONE);

        endToolbar = contentView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.app_bar_end)
                .findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.toolbar);

        // Looking up by tag reuses the fragments the child manager restored after recreation; only
        // a fresh module creates both and adds the suggest list already hidden, in one transaction
        // committed only when canExecuteTransaction allows it.
        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag("search_fragment");
        if (searchFragment == null) {
            // Repository modules get the where placeholder and repository mode in both fragments;
            // others get the generic search placeholder.
            suggestFragment = SuggestFragment.newInstance(null, isRepositoryType, false, false);
            searchFragment = SearchFragment.newInstance(
                    getString(isRepositoryType ? com.zendelix.navigation.R.string.where_placeholder_MyPage
                                               : com.zendelix.navigation.R.string.search_placeholder),
                    getTitle(),
                    !isBottomBarItem(), false, isRepositoryType);
            if (FragmentTransactionKt.canExecuteTransaction(this)) {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container_app_bar_start, searchFragment, "search_fragment")
                        .add(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container_suggest, suggestFragment, "suggest_fragment")
                        .hide(suggestFragment)
                        .commit();
            }
        } else {
            // On restore the suggest fragment is found by its tag.
            suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        }

        // Watches the suggest_fragment back-stack entry. When the stack empties and the arguments
        // carry no preset data source, navigation is refreshed and the search bar and no-results
        // view are reset. The toolbar menu is refreshed for the current map region on every tag
        // change.
        suggestBackStackListener =
                new FragmentTagHelper(this) {
                    @Override
                    public void onTagChanged(String tag,
                                             String previousTag,
                                             int backStackCount,
                                             int previousBackStackCount) {
                        if (backStackCount == 0 && !SearchModuleFragment.this.hasFallbackArguments()) {

                            SearchModuleFragment.this.refreshNavigation();
                            SearchModuleFragment.this.searchFragment.collapseSearch();
                            SearchModuleFragment.this.searchFragment.resetSearchState();
                            SearchModuleFragment.this.noResultsView.reset();
                            SearchModuleFragment.this.noResultsView.setVisibility(View.GONE);

                        }
                        SearchModuleFragment.this.withMapInteraction(this::onMapInteraction);
                    }

                    public final void onMapInteraction(MapInteraction mapInteraction) {
                        SearchModuleFragment.this.refreshToolbarMenu(mapInteraction.isWithinRegionValue());
                    }
                }.withTag("suggest_fragment");
        getChildFragmentManager().addOnBackStackChangedListener(suggestBackStackListener);

        // Created invisible and not clickable by createCardButton; createMapConfig fades it in.
        startSearchButton = createCardButton(com.zendelix.navigation.R.string.StartSearch,
                com.zendelix.navigation.R.color.customer_colors__group_b,
                com.zendelix.navigation.R.color.customer_colors__group_b_text,
                de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_eye_group_b_24dp);
        // From Android Q on, force-dark is switched off for this card so the system does not
        // recolour it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startSearchButton.setForceDarkAllowed(false);
        }
        // Centered horizontally, 16dp below the top edge.
        params = createCardLayoutParams(Gravity.CENTER_HORIZONTAL | Gravity.TOP, new int[]{0, dpToPx(context, 16), 0, 0});
        parent.addView(startSearchButton, params);
        startSearchButton.setOnClickListener(this::onStartSearchClicked);

        noResultsView = new NoResultsView(context);
        // Slightly translucent so the map shows through behind the message.
        noResultsView.setAlpha(0.9f);
        noResultsView.setVisibility(View.GONE);
        params = createCardLayoutParams(Gravity.CENTER, new int[]{0, 0, 0, 0});
        parent.addView(noResultsView, params);

        // The text max width is the screen width minus four 56dp slots. Example at density 2.0 on
        // a 1080px screen: 56dp is 112px, times 4 is 448px, leaving 632px for the region title.
        if (getResources().getBoolean(com.zendelix.navigation.R.bool.travel_guide__enabled)) {
            travelGuideButton = createCardButton(0, com.zendelix.navigation.R.color.oa_white,
                    com.zendelix.navigation.R.color.oa_black,
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_book_black_24dp);
            int width = dpToPx(context, 56);
            float denominator = 4;
            travelGuideButton.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(width * denominator));
            params = createCardLayoutParams(
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, new int[]{0, 0, 0, dpToPx(context, 28)});
            parent.addView(travelGuideButton, params);
            travelGuideButton.setOnClickListener(this::onTravelGuideClicked);
        }

        // Repository modules never show the area-search or travel-guide buttons.
        if (isRepositoryType) {
            if (startSearchButton != null) {
                startSearchButton.setVisibility(View.GONE);
            }
            if (travelGuideButton != null) {
                travelGuideButton.setVisibility(View.GONE);
            }
        }

        // Arguments that already define a data source mean the list is preset, so the area-search
        // and travel-guide buttons are hidden as well.
        if (hasListFragment() && getArguments() != null) {
            final SnippetListFragment.Builder builder = SnippetListFragment.newBuilder(getArguments());
            if (builder.getDataSource() != null) {
                if (startSearchButton != null) {
                    startSearchButton.setVisibility(View.GONE);
                }
                if (travelGuideButton != null) {
                    travelGuideButton.setVisibility(View.GONE);
                }
            }
        }

        TabLayout tabLayout = getContentsTabs();
        if (tabLayout != null) {
            // This module reacts to tab switches in onTabSelected.
            tabLayout.addOnTabSelectedListener(this);
        }

        return contentView;
    }

    /**
     * Returns early when the child manager cannot run a transaction, since most branches commit or
     * pop fragments.
     */
    @Override
    public void onSearchAction(SearchFragment fragment, SearchFragment.SearchAction action) {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) {
            return;
        }
        switch (action) {
            // Bottom-bar modules only clear padding. Otherwise an empty back stack means a toolbar
            // update, and a non-empty one is popped one step.
            case MENU:
                if (isBottomBarItem()) {
                    ToolbarFragment.PaddingProvider provider = getPaddingProvider();
                    if (provider != null) {
                        provider.clearPadding();
                    }
                    break;
                }
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    onToolbarUpdate();
                    break;
                }
                getChildFragmentManager().popBackStack();
                break;
            // Suggestions are cleared only when the search opens from an empty back stack. The
            // suggest list is shown under the back-stack entry suggest_fragment, so Back hides it
            // and fires suggestBackStackListener.
            case OPEN:
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    suggestFragment.clearSuggestions();
                }
                // A new search closes the filter, whose choices belong to the former query.
                Fragment filterModule = getChildFragmentManager().findFragmentByTag("filter_module_fragment");
                if (filterModule != null) {
                    showFragment(filterModule, "filter_module_fragment");
                }
                getChildFragmentManager()
                        .beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack("suggest_fragment")
                        .commit();
                disableMapInteraction();
                break;
            // Text typed but not submitted is dropped from the active query, for filter and
            // repository sources alike, before the suggest list is handled and map controls are
            // updated.
            case CLOSE: {
                final OoiDataSource dataSource = getListDataSource();
                if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                    FilterQuerySource filterSource = (FilterQuerySource) dataSource;
                    if (filterSource.getFilterQuery() != null && filterSource.getFilterQuery().getQuery() != null
                            && !searchFragment.isQuerySubmitted()) {
                        applyFilterQuery(filterSource.getFilterQuery().newBuilder().query(null).build(),
                                getNavigationManager().getSelectedTag());
                    }
                } else if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                    RepositoryQuery repositoryQuery = ((QuerySource) dataSource).getRepositoryQuery();
                    FilterQuery filterQuery = repositoryQuery.mFilterQuery;
                    if (filterQuery != null && filterQuery.getQuery() != null && !searchFragment.isQuerySubmitted()) {
                        applyRepositoryQuery(repositoryQuery.newBuilder()
                                .filterQuery(repositoryQuery.mFilterQuery.newBuilder().query(null).build())
                                .build(), getNavigationManager().getSelectedTag());
                    }
                }
                showFragment(suggestFragment, "suggest_fragment");
                disableMapInteraction();
                break;
            }
            // Both states recompute margins, passing null when the search bar hides its menu.
            case EXPANDED:
            case COLLAPSED:
                updateMarginsForMenu(!fragment.isMenuHidden() ? fragment.getToolbarMenu() : null);
                break;
            default:
                break;
        }
    }

    /**
     * Same condition as isMapSearchEnabled.
     */
    public boolean isSearchMapBarVisible() {
        return isMapSearchEnabled();
    }

    /**
     * The navigation switch stays hidden while the suggestion list is on screen.
     */
    @Override
    public boolean isNavigationSwitchVisible() {
        return super.isNavigationSwitchVisible() && suggestFragment.isHidden();
    }

    /**
     * Split screen keeps the base margins. In landscape with a menu, the filter panel gets a 144dp
     * (16+48+80) left margin and the menu width on the right; without a menu, the search bar gets
     * the golden width minus 16dp. In portrait the bar gets the screen width minus the menu width
     * minus 48dp, e.g. 1080 − 264 − 132 = 684px at density 2.75.
     */
    @Override
    public void updateMarginsForMenu(Menu menu) {
        super.updateMarginsForMenu(menu);
        if (isSplitScreenEnabled() || searchFragment == null) {
            return;
        }
        Context context = requireContext();
        if (LayoutHelper.isLandscape(context)) {
            if (!searchFragment.isMenuHidden() && searchFragment.hasMenu()) {
                int right = calculateMenuWidth(menu);
                setFilterPanelMargins(dpToPx(context, 16 + 48 + 80), 0, right, 0);
            } else {
                searchFragment.setSearchBarWidth(LayoutHelper.getGoldenWidth(context) - dpToPx(context, 16));
            }
        } else {
            int menuWidth = calculateMenuWidth(menu);
            int padding = dpToPx(context, 16 + 24 + 8);
            searchFragment.setSearchBarWidth(ScreenMetrics.forContext(context).getWidth() - menuWidth - padding);
        }
    }

    /**
     * Also pushes the title into the search bar when it exists.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        SearchFragment fragment = this.searchFragment;
        if (fragment != null) {
            fragment.setTitle(title);
        }
    }

    /**
     * Does nothing until the view model knows the visible region. The suggestion's point is the
     * region box center, or null when the region has no box.
     */
    private void onTravelGuideClicked(View v) {
        GeoRegion value = viewModel.getVisibleRegion().getValue();
        if (value == null) {
            return;
        }
        // Forward region snippet to parent module to start TravelGuide.
        getSnippetViewModel().selectOoiSuggestion(
                ((OoiSuggestion.Builder) OoiSuggestion.builder()
                        .id(value.getId())
                        .title(value.getTitle()))
                        .point(value.getBbox() != null ? value.getBbox().getCenter() : null)
                        .bbox(value.getBbox())
                        .build()
        );
    }

    /**
     * Clears the fully-translated-language restriction from the active filter and hides the
     * no-results view that offered this action.
     */
    public final void onShowAllLanguagesClicked(View v) {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            FilterQueryX filterQueryX = ((FilterQuerySource) dataSource).getFilterQuery();
            final FilterQueryX newFilterQuery = filterQueryX.newBuilder()
                    .fullyTranslatedLanguage(null)
                    .build();

            applyFilterQuery(newFilterQuery, getNavigationManager().getSelectedTag());
            noResultsView.setVisibility(View.GONE);
        }
    }

    private void onStartSearchClicked(View v) {
        searchInCurrentArea();
    }

    /**
     * Tracks the app-open event before opening the purchase screen.
     */
    private void onProButtonClicked(View v) {
        Analytics.trackAppOpen();
        OoiNavigator.showPurchase(this);
    }

    /**
     * Last step of the tutorial chain: a non-pro user is sent to purchase.
     */
    public final Unit onTutorialProChecked(Boolean isPro) {
        if (!isPro) {
            OoiNavigator.showPurchase(this);
        }
        return null;
    }

    /**
     * Middle step of the tutorial chain: only a logged-in user goes on to the pro check.
     */
    public final Unit onTutorialLoginChecked(Boolean isLoggedIn) {
        if (isLoggedIn) {
            MembershipGates.observeProPresence(this, this::onTutorialProChecked);
        }
        return null;
    }

    /**
     * After the tutorial wizard closes, and only if pro upgrades are enabled, an area search is
     * triggered and the login and pro checks run. Every dialog still reaches super.
     */
    @Override
    public void onDismissed(KnowledgePageSliderDialogFragment dialog) {
        if ("tag_tutorial_wizard_dialog".equals(dialog.getTag()) && PurchaseSettings.isProUpgradesEnabled(getContext())) {
            startSearchButton.callOnClick();
            MembershipGates.observeLoggedIn(this, this::onTutorialLoginChecked);
        }
        super.onDismissed(dialog);
    }

    /**
     * Pushes ad snippets from the view model into the list; nothing happens while no list fragment
     * exists.
     */
    public final void onResultsChanged(List<OoiSnippet> ooiSnippets) {
        final SnippetListFragment listFragment = getListFragment();
        if (listFragment == null) {
            return;
        }
        listFragment.setItems(ooiSnippets);
    }

    /**
     * A new visible region refreshes padding, which re-runs the layout that decides whether the
     * travel-guide card shows.
     */
    public final void onRegionChanged(GeoRegion region) {
        final ToolbarFragment.PaddingProvider provider = getPaddingProvider();
        if (provider != null) {
            provider.update();
        }
    }

    /**
     * Apply a {@link FilterQueryX} to the results list without applying the user's translation settings.
     *
     * @param filterQueryX the {@link FilterQueryX}
     * @param tabTag       a tag identifying a navigation tab
     */
    public final void applyFilterQuery(@NonNull FilterQueryX filterQueryX, @Nullable String tabTag) {
        applySearchQuery(filterQueryX, tabTag, false);
    }

    /**
     * Apply a {@link FilterQueryX} to the results list. If no list has been initialized this call also
     * takes care of that.
     *
     * @param filterQueryX     the {@link FilterQueryX}
     * @param desiredItemEntry a tag identifying a navigation tab
     */
    public final void applySearchQuery(@NonNull FilterQueryX filterQueryX,
                                       @Nullable String desiredItemEntry,
                                       boolean historyCandidate) {

        // Only history candidates get the user's translation preference written into the query.
        if (historyCandidate) {
            filterQueryX = withTranslationLanguage(filterQueryX);
        }
        final OoiDataSource currentDataSource = getListDataSource();

        // The new source inherits sort order and filter origin, so rescoping a search does not
        // reset the user's ordering.
        final OoiDataSource newDataSource = new FilterQuerySource(filterQueryX);
        if (currentDataSource != null) {
            newDataSource.setSortOrder(currentDataSource.getSortOrder());
            newDataSource.setFilterOrigin(currentDataSource.getFilterOrigin());
        }

        showResultsList(newDataSource, desiredItemEntry);
        // Keeps the search bar text equal to the query that is actually applied.
        searchFragment.setQueryText(filterQueryX.getQuery());
    }

    /**
     * Reads the current user from UserDataSource. Only when account settings say HIDE_UNTRANSLATED
     * is fullyTranslatedLanguage set to the app's system language code. Every other case,
     * including no user or no account settings, takes the second branch instead.
     */
    public final FilterQueryX withTranslationLanguage(FilterQueryX filterQueryX) {
        User currentUser = UserDataSource.FACTORY.getInstance(requireActivity().getApplication()).getValue();

        if (currentUser != null
                && currentUser.getAccountSettings() != null
                && currentUser.getAccountSettings().getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED) {
            String language =
                    requireContext().getResources().getString(com.zendelix.wearcommunication.R.string.app__system_language_code);

            return filterQueryX.newBuilder()
                    .fullyTranslatedLanguage(language)
                    .build();
        }
        return filterQueryX.newBuilder()
                .fullyTranslatedLanguage("")
                .build();
    }

    /**
     * Apply a {@link RepositoryQuery} to the results list. If no list has been initialized this call also
     * takes care of that.
     *
     * @param repositoryQuery the {@link RepositoryQuery}
     * @param tabTag          a tag identifying a navigation tab
     */
    public final void applyRepositoryQuery(@NonNull final RepositoryQuery repositoryQuery,
                                           @Nullable final String tabTag) {
        final OoiDataSource currentDataSource = getListDataSource();
        final OoiDataSource newDataSource = new QuerySource(repositoryQuery);
        if (currentDataSource != null) {
            newDataSource.setSortOrder(currentDataSource.getSortOrder());
            newDataSource.setFilterOrigin(currentDataSource.getFilterOrigin());
        }
        showResultsList(newDataSource, tabTag);
        // The search bar shows the embedded filter query's text, or an empty string when there is
        // none.
        searchFragment.setQueryText(repositoryQuery.mFilterQuery != null ? repositoryQuery.mFilterQuery.getQuery() : "");
    }

    /**
     * Shows a list fragment based on the provided {@code dataSource} and selects the corresponding navigation entry.
     *
     * @param dataSource the data source for the fragment
     * @param tabTag     the tag of the navigation entry
     */
    public final void showResultsList(@NonNull OoiDataSource dataSource, @Nullable String tabTag) {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) {
            return;
        }
        searchFragment.collapseSearch();
        searchFragment.resetSearchState();
        SnippetListFragment listFragment = getListFragment();
        if (listFragment == null) {
            listFragment = SnippetListFragment.newBuilder().setDataSource(dataSource).build();
            listFragment.setEnterTransition(new Fade());
            showFilterEmptyState(listFragment);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container_list, listFragment, "ooi_list_fragment")
                    .addToBackStack(null)
                    .commit();
        } else {
            Bundle args = listFragment.getArguments();
            if (args != null && !listFragment.isStateSaved()) {
                args.putAll(SnippetListFragment.newBuilder().setDataSource(dataSource).toBundle());
                listFragment.setArguments(args);
                showFilterEmptyState(listFragment);
                listFragment.reload();
            }
        }
        // The tab is selected only when it changes, which avoids extra selection events.
        if (!getNavigationManager().isSelected(tabTag)) {
            getNavigationManager().selectItem(tabTag, true);
        }
        // updateLayout also switches the start-search card to its end-search look once a filter is
        // active.
        updateLayout(true);
        final ToolbarFragment.PaddingProvider provider = getPaddingProvider();
        if (provider != null) {
            provider.update();
        }
    }

    /**
     * True only for a FILTER source whose query carries a bounding box; onItemsLoaded uses it to
     * pick the map no-results message.
     */
    public final boolean hasBoundingBoxFilter() {
        final OoiDataSource listDataSource = getListDataSource();
        if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQuery query = ((FilterQuerySource) listDataSource).getFilterQuery();
            return query != null && query.getBoundingBox() != null;
        }
        return false;
    }

    /**
     * Passing false means an active filter search is ended rather than rescoped.
     */
    public final void searchInCurrentArea() {
        searchWithMapInteraction(false);
    }

    /**
     * The search needs the live map's visible box, so it runs inside withMapInteraction.
     */
    public final void searchWithMapInteraction(boolean shouldFallbackToFullSearch) {
        withMapInteraction(mapInteraction -> runBoundingBoxSearch(shouldFallbackToFullSearch, mapInteraction));
    }

    /**
     * With a FILTER source and no fallback requested, the button acts as end search: the sheet
     * closes and the whole child back stack, including the list, is popped. Otherwise a new area
     * search is built when GeocodeGuard allows it, and an offline dialog is shown when it does
     * not.
     */
    public final void runBoundingBoxSearch(boolean shouldFallbackToFullSearch, @NonNull final MapInteraction mapInteraction) {
        final OoiDataSource currentDataSource = getListDataSource();

        if (currentDataSource != null && currentDataSource.getType() == OoiDataSource.DataSourceType.FILTER && !shouldFallbackToFullSearch) {
            closeSnippetSheet();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (GeocodeGuard.isEnabled(requireContext())) {
                Analytics.trackPageTitle(null);
                Pair<String, BoundingBox> regionPair = getSearchRegionPair(mapInteraction);
                FilterQueryX queryFromStore = searchQueryHolder.getFilterQuery();
                FilterQueryX searchQuery;

                // invalidate old search type filter
                if ((queryFromStore.getTypes() == null || queryFromStore.getTypes().isEmpty()) &&
                        queryFromStore.getStringValue(FilterQuery.ParameterName.TYPE.getRawValue()) != null) {
                    searchQuery = FilterQueryX.builder().build().newBuilder()
                            .region(regionPair.getFirst())
                            .boundingBox(regionPair.getSecond()).build();
                } else {
                    searchQuery = queryFromStore.newBuilder()
                            .region(regionPair.getFirst())
                            .boundingBox(regionPair.getSecond()).build();
                }
                if (isMapSnippetShown()) {
                    closeSnippetSheet();
                }
                // Area searches always land on the map tab and count as history candidates.
                applySearchQuery(searchQuery, "navigation_item_map", true);
            } else {
                AlertDialogFragment dialog = AlertDialogFragment.builder()
                        .setMessage(getString(com.zendelix.navigation.R.string.alert_offline_text))
                        .setTitle(getString(com.zendelix.navigation.R.string.alert_offline_head))
                        .setPositiveButton(getString(com.zendelix.navigation.R.string.ok))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .build();
                // Passing a null tag to showDialogIfAbsent.
                showDialogIfAbsent(dialog, null);
            }
        }
    }

    /**
     * If current MapSnippet sheet shows a region, this method returns
     * the corresponding RegionId with a null boundingBox. Otherwise this methods returns the Id as
     * null and the current visible boundingBox of the map.
     *
     * @param mapInteraction An interaction with the map fragment.
     * @return first: region id, second: visible bounding box
     */
    public final Pair<String, BoundingBox> getSearchRegionPair(@NonNull MapInteraction mapInteraction) {
        // A REGION snippet yields (its id, null); any other case yields (null, visible box), so
        // the region and the box are never both set.
        String regionId = getRegionIdFromSnippet();
        String regionIdString = regionId != null ? regionId : null;
        BoundingBox regionBoundingBoxString = regionId == null ? mapInteraction.getVisibleBox() : null;

        return new Pair<>(regionIdString, regionBoundingBoxString);
    }

    /**
     * Any load-state change only refreshes the busy indicator.
     */
    public final void onSyncStateChanged(MapViewModel.LoadState loadState) {
        updateSearchButtons();
    }

    /**
     * Returns an id only for a current snippet of type REGION.
     */
    public final String getRegionIdFromSnippet() {
        OoiSnippet snippet = getCurrentSnippet();
        if (snippet != null && snippet.getType() == OoiType.REGION) {
            return snippet.getId();
        } else {
            return null;
        }
    }

    /**
     * Map controls are disabled while the search bar hides its menu, enabled when no list is
     * shown, and left to super in the remaining case.
     */
    @Override
    public void disableMapInteraction() {
        if (searchFragment != null && searchFragment.isMenuHidden()) {
            setMapControlsEnabled(false);
        } else if (!hasListFragment()) {
            setMapControlsEnabled(true);
        } else {
            super.disableMapInteraction();
        }
    }

    /**
     * Widens a search that found nothing, but only while the filter's box equals
     * fallbackBoundingBox element by element. A box with area below 50 is padded by 10000 and
     * stored as the new fallback; a larger one is replaced by null, which removes the box. Trace:
     * a 20-area box B0 empty → B1; B1 with area 80 empty → null; null box empty → no match,
     * fallback reset, false.
     */
    public final boolean applyZeroResultsBoundingBox() {
        final OoiDataSource listDataSource = getListDataSource();
        if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQueryX filterQueryX = ((FilterQuerySource) listDataSource).getFilterQuery();
            final BoundingBox fallbackBoundingBox = this.fallbackBoundingBox;

            if (filterQueryX.getBoundingBox() != null &&
                    fallbackBoundingBox != null &&
                    Arrays.equals(filterQueryX.getBoundingBox().asFlatArray(), fallbackBoundingBox.asFlatArray())) {
                double SMALL_BBOX_THRESHOLD_KM = 50;
                BoundingBox newBbox = MetricsCalculator.calculateArea(filterQueryX.getBoundingBox()) < SMALL_BBOX_THRESHOLD_KM ?
                                      filterQueryX.getBoundingBox().newBuilder().padding(10000L).build() : null;

                this.fallbackBoundingBox = newBbox;
                applyFilterQuery(filterQueryX.newBuilder().boundingBox(newBbox).build(), getNavigationManager().getSelectedTag());
                return true;
            }
        }
        // Any result that did not widen clears the fallback, so widening never resumes for a later
        // search.
        this.fallbackBoundingBox = null;
        return false;
    }

    /**
     * A titleRes or drawableRes of 0 skips the text or icon; with an icon the vertical text
     * padding is 0.75dp, otherwise 2dp. The card starts transparent and not clickable, and
     * createMapConfig later sets its alpha and clickability.
     */
    public final CardTextView createCardButton(@StringRes int titleRes, @ColorRes int colorRes,
                                               @ColorRes int textColorRes,
                                               @DrawableRes int drawableRes) {
        CardTextView cardButton = new CardTextView(getContext());
        TextView text = cardButton.getTextView();
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (titleRes != 0) {
            cardButton.setText(getString(titleRes));
        }
        cardButton.setCardBackgroundColor(ColorResolver.getColor(requireContext(), colorRes));
        cardButton.setTextColor(ColorResolver.getColor(requireContext(), textColorRes));
        cardButton.setUseCompatPadding(true);
        cardButton.setCardElevation(dpToPx(requireContext(), 4));
        cardButton.setRadius(dpToPx(requireContext(), 16));
        if (drawableRes != 0) {
            cardButton.setImageResource(drawableRes);
            cardButton.setTextPadding(0, dpToPx(requireContext(), 0.75f), 0, dpToPx(requireContext(), 0.75f));
        } else {
            cardButton.setTextPadding(0, dpToPx(requireContext(), 2), 0, dpToPx(requireContext(), 2));
        }
        cardButton.setAlpha(0);
        cardButton.setClickable(false);
        return cardButton;
    }

    /**
     * Resets the no-results view, then handles three cases: no elements and no current page, no
     * elements with a page, and results. Widening via applyZeroResultsBoundingBox is tried first
     * in both empty cases; a non-empty result clears fallbackBoundingBox.
     */
    @Override
    public void onItemsLoaded(SnippetListFragment fragment, @NonNull PagerData<OoiSnippet> result) {
        noResultsView.setVisibility(View.GONE);
        noResultsView.reset();

        boolean zoomToRouteBboxForNextResults = false;
        if (result.getAllElements().isEmpty() && result.getCurrentPage() == null) {
            // no internet connection
            if (applyZeroResultsBoundingBox()) {
                zoomToRouteBboxForNextResults = true;
            } else if (getNavigationManager().isSelected("navigation_item_map")) {
                AlertDialogFragment dialog = AlertDialogFragment.builder()
                        .setTitle(getString(com.zendelix.navigation.R.string.no_results))
                        .setMessage(getString(com.zendelix.navigation.R.string.no_server_connect))
                        .setPositiveButton(getString(com.zendelix.navigation.R.string.ok))
                        .build();

                showDialogIfAbsent(dialog, null);
            }
        } else if (result.getAllElements().isEmpty()) {
            // server connection, but no results
            if (applyZeroResultsBoundingBox()) {
                zoomToRouteBboxForNextResults = true;
            } else {
                final OoiDataSource listDataSource = getListDataSource();
                final boolean isMapTab = getNavigationManager().isSelected("navigation_item_map");
                // check if we have a filter that's set to only one language
                Set<String> fullyTranslatedLanguages;
                // A filter limited to exactly one fully-translated language gets a
                // show-all-languages action; a map tab without that filter shows only a message.
                if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.FILTER
                        && (fullyTranslatedLanguages = ((FilterQuerySource) listDataSource).getFilterQuery().getFullyTranslatedLanguages())
                        != null && fullyTranslatedLanguages.size() == 1) {
                    noResultsView.getText().setText(com.zendelix.navigation.R.string.no_results);
                    noResultsView.getAction().setText(com.zendelix.navigation.R.string.filter_allLanguages);
                    noResultsView.getAction().setVisibility(View.VISIBLE);
                    noResultsView.getAction().setOnClickListener(this::onShowAllLanguagesClicked);
                    noResultsView.setVisibility(View.VISIBLE);
                } else if (isMapTab) {
                    @StringRes int title = com.zendelix.navigation.R.string.no_results;

                    // a bounding box filter gets a different message
                    if (hasBoundingBoxFilter()) {
                        title = com.zendelix.navigation.R.string.map_generic_option_no_result_message;
                    }
                    noResultsView.getText().setText(title);
                    noResultsView.getAction().setVisibility(View.GONE);
                    noResultsView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            fallbackBoundingBox = null;
        }

        // Navigation is refreshed before super processes the page.
        refreshNavigation();
        super.onItemsLoaded(fragment, result);

        // The flag is written after super, and is true only when this page triggered a widened
        // search.
        zoomToBboxForNextResults = zoomToRouteBboxForNextResults;

        // Ad snippets are re-applied after each load, since the loaded page sets the list
        // contents.
        fragment.setItems(viewModel.getAdsSnippets().getValue());

        viewModel.setFilterDataSource(getListDataSource());
    }

    /**
     * Expects exactly four margins in left, top, right, bottom order; the params are
     * CoordinatorLayout params because the controls are added straight into the content view.
     */
    public final ViewGroup.MarginLayoutParams createCardLayoutParams(int gravity, int[] margin) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        params.setMargins(margin[0], margin[1], margin[2], margin[3]);
        return params;
    }

    /**
     * The search bar busy state reflects hasActiveLoading.
     */
    public final void updateSearchButtons() {
        if (searchFragment != null) {
            searchFragment.setBusy(hasActiveLoading());
        }
    }

    /**
     * Busy when, outside split screen on the map tab, the list is loading, or whenever the snippet
     * view model's load state is BUSY.
     */
    public final boolean hasActiveLoading() {
        final ListFragmentBase snippetListFragment = getListFragment();

        boolean isSubgroupSplitScreen = !isSplitScreenEnabled() &&
                getNavigationManager().isSelected("navigation_item_map") &&
                snippetListFragment != null && snippetListFragment.isLoading();

        boolean isSplitScreenSnippetLoading = getSnippetViewModel().getLoadState().getValue() ==
                MapViewModel.LoadState.BUSY;

        return isSubgroupSplitScreen || isSplitScreenSnippetLoading;

    }

    /**
     * Builds on super's config with the drawer enabled only when the navigation switch is hidden.
     * Here -1 means unset for top and left padding and is read as 0. Bottom-bar modules add 56dp
     * of bottom padding (168px at density 3) and split screen adds the snippet peek height. The
     * same pass animates the travel-guide, start-search and pro buttons and sets the no-results
     * view's visibility.
     */
    @Override
    public MapConfig createMapConfig() {
        @NonNull MapConfig.Builder builder = super
                .createMapConfig()
                .newBuilder()
                .setDrawerEnabled(!isNavigationSwitchVisible());

        ToolbarFragment.MapHandler mapHandler = getMapHandler();
        final boolean isMapFragment = mapHandler != null && mapHandler.isMapReady();
        final boolean suggestVisible = suggestFragment != null && suggestFragment.isVisible();
        final int menuPadding = builder.getTopPadding() != -1 ? builder.getTopPadding() : 0;
        int bottomPadding = isBottomBarItem() ? menuPadding + dpToPx(requireContext(), 56) : menuPadding;

        if (isMapSnippetShown() && isSplitScreenEnabled()) {
            int snippetHeight = MapSnippetFragment.getPeekHeight(getContext());
            bottomPadding += snippetHeight;
            // The map's own bottom padding becomes the snippet height only without a list or when
            // the map handler reports ready.
            if (!hasListFragment() || isMapFragment) {
                builder.setBottomPadding(snippetHeight);
            }
        }

        // The card shows only with a known region, no list, no suggest list, no snippet sheet and
        // a map handler not reporting ready. It is lifted by bottomPadding, and any running
        // animation is cancelled first so the latest state wins.
        if (travelGuideButton != null && zoomLevel >= 0) {
            GeoRegion visibleRegion = viewModel.getVisibleRegion().getValue();
            boolean showTravelGuide = visibleRegion != null
                    && !isMapFragment
                    && !hasListFragment()
                    && !suggestVisible
                    && !isMapSnippetShown();
            if (showTravelGuide) {
                travelGuideButton.setText(visibleRegion.getTitle());
            }
            travelGuideButton.animate().cancel();
            travelGuideButton.setClickable(showTravelGuide);
            travelGuideButton.animate()
                    .alpha(showTravelGuide ? 1 : 0)
                    .translationY(-bottomPadding)
                    .start();
        }

        // The left padding is zeroed when neither a list nor the suggest list occupies the start
        // side.
        if (!hasListFragment() && !suggestVisible) {
            builder.setLeftPadding(0);
        }

        // Pro status decides, through onSearchAvailabilityChanged, whether the pro button is
        // visible at all; alpha below only fades it.
        MembershipGates.observeProPresence(this, this::onSearchAvailabilityChanged);

        final float startPadding = builder.getLeftPadding() != -1 ? builder.getLeftPadding() : 0;

        NavigationManager manager = getNavigationManager();
        // Since && binds tighter than ||, the last clause counts only outside split screen.
        final boolean hasSubmoduleFragment = suggestVisible
                || manager != null && "item_list".equals(manager.getSelectedTag())
                || isMapFragment
                || !isSplitScreenEnabled() && hasSubModuleFragment();
        final boolean hasVisibleSnippet = isMapSnippetShown() || mapBusy;

        final float proButtonAlpha = hasSubmoduleFragment || hasVisibleSnippet ? 0f : 1f;
        // This reads hasSubmoduleFragment || (hasVisibleSnippet && no region id), so the
        // start-search card stays visible over a region snippet, while the pro button hides over
        // any snippet.
        final float alpha = hasSubmoduleFragment || hasVisibleSnippet && getRegionIdFromSnippet() == null ? 0f : 1f;

        // With the map handler not ready, the card is offset by the builder's Y offset for this
        // activity.
        int fabMargin = isMapFragment ? 0 : builder.getOffsetY(getActivity());

        startSearchButton.animate().cancel();
        startSearchButton.setClickable(alpha > 0);
        startSearchButton.animate()
                .alpha(alpha)
                .translationY(fabMargin)
                .translationX(startPadding / 2f)
                .start();

        final float offset = isMapFragment ? 0 : builder.getTopPadding();

        // fixup difference in scrim overlay between SegmentedControlView which shows tabs
        // and SearchBarView which shows header text
        final float landscapeOffset =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                        !LayoutHelper.isSplitScreen(requireActivity()) ?
                -50f :
                0f;
        float actionButtonOffset = offset + landscapeOffset;
        // Bottom-bar modules also clear the top system inset.
        if (!isMapFragment && isBottomBarItem()) {
            actionButtonOffset += DensityUtils.getTopInset(requireContext());
        }

        proButton.animate().cancel();
        proButton.setClickable(proButtonAlpha > 0);
        proButton.animate()
                .alpha(proButtonAlpha)
                .translationX(startPadding)
                .translationY(-actionButtonOffset)
                .start();

        // A visible pro button reserves a 32dp FAB margin.
        if (proButtonAlpha > 0) {
            builder.setFabMargin(dpToPx(requireContext(), 32));
        }

        builder.setNavigationItemMap(getNavigationManager().isSelected("navigation_item_map"));

        // The no-results view is visible only while the pro button's target alpha is positive and
        // the view is not showing its empty state.
        noResultsView.setVisibility(!(proButtonAlpha > 0) || noResultsView.isShowingEmpty() ? View.GONE : View.VISIBLE);

        return builder.build();
    }

    /**
     * Clears the keyboard, the snippet sheet and the search bar, then opens coordinate entry at
     * the last known location for pro members, or the coordinates help page for everyone else,
     * including a null user.
     */
    public final Unit updateProButtonVisibility(@Nullable User user) {
        hideKeyboard();
        closeSnippetSheet();
        searchFragment.collapseSearch();

        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            getDelegate().openFragment(CoordinatesEntryFragment.newInstance(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP,
                    LocationProvider.getLastLocation(requireContext())), null);
        } else {
            OoiNavigator.showKnowledgePage(this, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.COORDINATES));
        }

        return null;
    }

    /**
     * Besides super's layout, refreshes the busy state and gives the start-search card the
     * end-search label and grey look while a FILTER source is active. Repository sources and no
     * source show start search, matching the end-search branch in runBoundingBoxSearch.
     */
    @Override
    public void updateLayout(boolean contentChange) {
        super.updateLayout(contentChange);

        updateSearchButtons();

        final OoiDataSource ooiDataSource = getListDataSource();
        if (ooiDataSource != null && ooiDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            startSearchButton.setText(com.zendelix.navigation.R.string.EndSearch);
            startSearchButton.setTextColor(ColorResolver.getColor(requireContext(), com.zendelix.navigation.R.color.oa_white));
            startSearchButton.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_eye_closed_white_24dp);
            startSearchButton.setCardBackgroundColor(ColorResolver.getColor(requireContext(),
                    de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_3f));
        } else {
            startSearchButton.setText(com.zendelix.navigation.R.string.StartSearch);
            startSearchButton.setTextColor(ColorResolver.getColor(requireContext(),
                    com.zendelix.navigation.R.color.customer_colors__group_b_text));
            startSearchButton.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_eye_group_b_24dp);
            startSearchButton.setCardBackgroundColor(ColorResolver.getColor(requireContext(),
                    com.zendelix.navigation.R.color.customer_colors__group_b));
        }
    }

    /**
     * When the panel is not accessible, NO_HIDE_DESCENDANTS removes the whole search and suggest
     * view trees from accessibility; fragments without a view are skipped.
     */
    @Override
    public void setFilterPanelEnabled(boolean areChildrenAccessible) {
        super.setFilterPanelEnabled(areChildrenAccessible);

        final int importantForAccessibility = areChildrenAccessible ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        Fragment fragment = getChildFragmentManager().findFragmentByTag("search_fragment");
        if (fragment != null && fragment.getView() != null) {
            fragment.getView().setImportantForAccessibility(importantForAccessibility);
        }

        fragment = getChildFragmentManager().findFragmentByTag("suggest_fragment");
        if (fragment != null && fragment.getView() != null) {
            fragment.getView().setImportantForAccessibility(importantForAccessibility);
        }
    }

    /**
     * Dispatches on the intent_action string. Handled actions return true even when nothing is
     * applied, for example a search action with an empty query.
     */
    @Override
    public boolean handleIntentData(Bundle intentData) {
        final String intentAction = intentData.getString("intent_action");
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intentAction)) { // start search widget

            String query = intentData.getString("query");
            if (query != null && !query.isEmpty()) {
                // Posted to the handler so the query is applied after the current work completes.
                getHandler().post(() -> applyTextQueryFromString(query));
            }

            return true;
        } else if ("android.intent.action.VIEW".equals(intentAction)) { // intent into the app, coordinates pin view
            // The VIEW payload is URL-decoded first. A URL containing wt= adds a location snippet,
            // or shows a format toast when parsing fails. A camera found in the same URL is
            // applied independently.
            String stringValue = intentData.getString("intent_action_data_string", "UTF-8");
            String googleCoordinates = URLDecoder.decode(stringValue);

            if (googleCoordinates.contains("wt=")) {
                ApiLocation parsedLocation = DeepLinkRouter.parseLocationFromUrl(googleCoordinates);
                if (parsedLocation != null) {
                    OoiSnippet locationSnippet = SnippetFactoryKt.locationSnippet(requireContext(), parsedLocation);
                    getSnippetViewModel().addContextualSnippet(locationSnippet, false);
                } else {
                    Toast.makeText(requireContext(), com.zendelix.navigation.R.string.coordinate_link_wrong_format,
                            Toast.LENGTH_SHORT).show();
                }
            }

            // First figure out if we have coordinates in this url
            final CameraPosition parsedCamera = DeepLinkRouter.parseCameraFromUrl(googleCoordinates);

            if (parsedCamera != null) {
                withMapInteraction(mapInteraction -> moveCameraTo(parsedCamera, mapInteraction));
            }

            return true;
        } else if ("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM".equals(intentAction)) { // bottom bar
            final SnippetListFragment.Builder builder = SnippetListFragment.newBuilder(intentData);
            final OoiDataSource dataSource = builder.getDataSource();

            if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                FilterQueryX filterQuery = ((FilterQuerySource) dataSource).getFilterQuery();

                // The tab comes from the first forwarded navigation item, else the current tab.
                // The filter is stored as the preference and its box becomes the fallback that
                // enables zero-result widening.
                List<NavigationViewItem> tabs = getViewItems(intentData, "navigation_view_items");
                final String desiredItemEntry = tabs != null && !tabs.isEmpty() ? tabs.get(0).getTag() : getNavigationManager().getSelectedTag();
                if (filterQuery != null) {
                    searchQueryHolder.setFilterQuery(filterQuery);
                    fallbackBoundingBox = filterQuery.getBoundingBox();
                }
                applySearchQuery(filterQuery, desiredItemEntry, true);
            }
            return true;
        } else if ("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION".equals(intentAction)) {
            closeSnippetSheet();

            // Clearing the whole child back stack drops any list before the search bar opens.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            searchFragment.openSearch();

            return true;
        } else if ("com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION".equals(intentAction)) {
            closeSnippetSheet();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Split screen with an end toolbar reads that menu, else the search bar menu. The
            // inactive download item is looked up first, then the active one, and the found item
            // goes through onMenuItemClick.
            final Menu menu;
            if (isSplitScreenEnabled() && endToolbar != null) {
                menu = endToolbar.getMenu();
            } else {
                menu = searchFragment.getToolbarMenu();
            }

            MenuItem menuItem = menu != null
                                ? menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.item_download_inactive) : null;

            if (menuItem == null) {
                menuItem = menu != null ? menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.item_download) : null;
            }

            if (menuItem != null) {
                onMenuItemClick(menuItem);
            }

            return true;
        } else if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION".equals(intentAction)) {
            // A snippet needs the map, so the list tab is switched away first.
            if (getNavigationManager().isSelected("item_list")) {
                getNavigationManager().selectItem("navigation_item_map", false);
            }
            return super.handleIntentData(intentData);
        } else if ("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH".equals(intentAction)) {
            // true requests the full search path even when a filter search is active.
            searchWithMapInteraction(true);
        } else if ("com.zendelix.showcase.SHOW_ROUTE_SEARCH".equals(intentAction)) {
            withMapInteraction(mapInteraction -> showRouteSearch(intentData, mapInteraction));
            return true;
        }

        return super.handleIntentData(intentData);
    }

    /**
     * Returns when no camera can be built from the bundle. The area search waits for the camera
     * animation callback so it uses the final visible box, while the snippet sheet closes right
     * away.
     */
    public final void showRouteSearch(Bundle intentData, MapInteraction mapInteraction) {
        final CameraPosition position = DeepLinkRouter.cameraFromBundle(mapInteraction, intentData);
        // no map position available
        if (position == null) {
            return;
        }
        mapInteraction.animateCamera(position, (f, finished) -> searchInMapBounds(intentData, f, finished));

        if (isMapSnippetShown()) {
            closeSnippetSheet();
        }
    }

    /**
     * Starts from the stored filter with the visible box, applies bundle parameters on top, and
     * uses the map tab unless display is something other than map, which selects the list tab.
     */
    public final void searchInMapBounds(Bundle intentData, MapInteraction mapInteraction, boolean finished) {
        BoundingBox visibleBox = mapInteraction.getVisibleBox();

        String displayStyle = intentData.getString("display", "map");

        applySearchQuery(DeepLinkRouter.applyBundleToFilter(searchQueryHolder.getFilterQuery().newBuilder()
                .boundingBox(visibleBox)
                .build(), intentData), displayStyle.equals("map") ? "navigation_item_map" : "item_list", true);
    }

    /**
     * The download menu depends on whether the map is within the region value.
     */
    public final void updateMenuForInteraction(MapInteraction mapInteraction) {
        refreshToolbarMenu(mapInteraction.isWithinRegionValue());
    }

    /**
     * Offline access is resolved asynchronously before the menu is built.
     */
    public final void updateDownloadMenuAsync(boolean isEnabled, MapInteraction mapInteraction) {
        MembershipGates.observeOfflineAccess(this, hasOfflineAccess -> updateDownloadMenu(isEnabled, mapInteraction, hasOfflineAccess));
    }

    /**
     * Split screen puts the menu on the end toolbar; otherwise it goes into the search bar and
     * margins are recomputed. enabled inflates the active download menu; otherwise the inactive
     * menu appears only for a cached project that canDownload. The last canDownload term needs
     * both destination_app__enabled and offline__enabled, since && binds tighter.
     */
    public final Unit updateDownloadMenu(boolean isEnabled, MapInteraction mapInteraction, Boolean hasOfflineAccess) {
        if (isSplitScreenEnabled()) {
            if (isEnabled) {
                endToolbar.inflateMenu(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.map_download_menu);
                endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            } else {
                final boolean canDownload =
                        hasOfflineAccess ||
                                PurchaseSettings.isProUpgradesEnabled(requireContext()) ||
                                mapInteraction.isProjectLoaded() ||
                                getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) &&
                                        getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled);

                if (mapInteraction.isProjectCached() && canDownload) {
                    endToolbar.inflateMenu(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.map_download_menu_inactive);
                    endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
                }
            }
        } else {
            if (isEnabled) {
                searchFragment.inflateToolbarMenu(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.map_download_menu);
                updateMarginsForMenu(!searchFragment.isMenuHidden() ? searchFragment.getToolbarMenu() : null);
            } else {
                final boolean canDownload =
                        hasOfflineAccess ||
                                PurchaseSettings.isProUpgradesEnabled(requireContext()) ||
                                mapInteraction.isProjectLoaded() ||
                                getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) &&
                                        getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled);

                if (mapInteraction.isProjectCached() && canDownload) {
                    searchFragment.inflateToolbarMenu(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.map_download_menu_inactive);
                    updateMarginsForMenu(!searchFragment.isMenuHidden() ? searchFragment.getToolbarMenu() : null);
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns when not added or detached. The end toolbar menu is cleared and margins reset before
     * rebuilding. Without a list the download menu is built asynchronously; with a list, only
     * repository sources get the module menu id from the arguments, and an id of 0 stops there.
     */
    public final void refreshToolbarMenu(boolean enabled) {
        if (!isAdded() || isDetached()) {
            return;
        }

        if (endToolbar.getMenu() != null) {
            endToolbar.getMenu().clear();
        }

        updateMarginsForMenu(null);

        Fragment activeFragment = getActiveFragment();
        boolean hasListFragment = hasListFragment();
        if (!hasListFragment) {
            withMapInteraction(mapInteraction -> updateDownloadMenuAsync(enabled, mapInteraction));
        } else {
            searchFragment.expandSearch();
            final OoiDataSource dataSource = getListDataSource();

            if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                Bundle args = getArguments();
                int menuId = args != null ? getArguments().getInt("module_toolbar_menu_id", 0) : 0;
                if (menuId == 0) {
                    return;
                }
                if (isSplitScreenEnabled()) {
                    endToolbar.inflateMenu(menuId);
                    endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
                } else {
                    if (activeFragment != null && activeFragment.getTag() != null) {
                        if (activeFragment.getTag().equals("ooi_list_second_fragment")) {
                            searchFragment.expandSearch();
                            searchFragment.collapseSearch();
                            searchFragment.clearSearchText();
                        } else {
                            searchFragment.inflateToolbarMenu(menuId);
                        }
                    }
                    updateMarginsForMenu(!searchFragment.isMenuHidden() ? searchFragment.getToolbarMenu() : null);
                }
            }
        }
    }

    /**
     * The inactive item checks offline download, the active one opens the offline map flow, and
     * any other item goes to super.onMenuItemSelected.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == de.alpstein.alpregio.HistorischesWeserbergland.R.id.item_download_inactive) {
            withMapInteraction(this::requestOfflineDownload);
            return true;
        } else if (item.getItemId() == de.alpstein.alpregio.HistorischesWeserbergland.R.id.item_download) {
            withMapInteraction(this::requestOfflineMap);
            return true;
        }
        return super.onMenuItemSelected(item);
    }

    public final void requestOfflineDownload(final MapInteraction mapInteraction) {
        MembershipGates.observeOfflineAccess(this, hasOfflineAccess -> handleOfflineDownloadRequest(mapInteraction, hasOfflineAccess));
    }

    /**
     * Allowed when the project is loaded, the user has offline access, or both offline flags are
     * on. Then a cached project gets a zoom hint and an uncached one gets a not-available toast,
     * each 80dp from the top. Otherwise the save-offline help page opens when pro upgrades are
     * enabled, and in the last case only a warning is logged.
     */
    public final Unit handleOfflineDownloadRequest(final MapInteraction mapInteraction, final Boolean hasOfflineAccess) {
        if (mapInteraction.isProjectLoaded() || hasOfflineAccess ||
                (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) &&
                        getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled))) {

            if (mapInteraction.isProjectCached()) {
                Toast toast = Toast.makeText(getContext(), com.zendelix.navigation.R.string.alert_offline_download_zoom, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpToPx(requireContext(), 80));
                toast.show();
            } else {
                Toast toast = Toast.makeText(requireContext(), com.zendelix.navigation.R.string.map_download_not_available, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpToPx(requireContext(), 80));
                toast.show();
            }
        } else if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
            OoiNavigator.showKnowledgePage(this, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE));
        } else {
            // From the outside user should actually not have the UI option to download items
            Logger2.logWarning(getClass().getName(),
                    "Users should not have the UI option to download items, please check this!");
        }
        return Unit.INSTANCE;
    }

    public final void requestOfflineMap(final MapInteraction arg) {
        MembershipGates.observeOfflineAccess(this, hasOfflineAccess -> handleOfflineMapRequest(arg, hasOfflineAccess));
    }

    /**
     * Same permission test as handleOfflineDownloadRequest. For a cached project with no running
     * save service, the map tab is selected and the download dialog is shown once, keyed by its
     * class name; with the service running, the offline dialog activity is started instead.
     */
    public final Unit handleOfflineMapRequest(final MapInteraction mapInteraction, final Boolean hasOfflineAccess) {
        if (mapInteraction.isProjectLoaded() || hasOfflineAccess ||
                (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) &&
                        getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled))) {
            if (mapInteraction.isProjectCached()) {
                if (!SaveOfflineService.isRunning()) {
                    closeSnippetSheet();
                    if (getNavigationManager().isSelected("item_list")) {
                        getNavigationManager().selectItem("navigation_item_map", false);
                    }
                    showDialogIfAbsent(OfflineDownloadDialog.newInstance(), OfflineDownloadDialog.class.getName());
                } else if (getContext() != null) {
                    getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
                }
            } else {
                Toast toast = Toast.makeText(requireContext(), com.zendelix.navigation.R.string.map_download_not_available, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpToPx(requireContext(), 80));
                toast.show();
            }
        } else if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
            OoiNavigator.showKnowledgePage(this, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE));
        } else {
            // From the outside user should actually not have the UI option to download items
            Logger2.logWarning(getClass().getName(),
                    "Users should not have the UI option to download items, please check this!");
        }
        return Unit.INSTANCE;
    }

    /**
     * The pro button is visible only for non-pro users when pro upgrades are enabled.
     */
    public final Unit onSearchAvailabilityChanged(final Boolean isPro) {
        if (!isPro && PurchaseSettings.isProUpgradesEnabled(requireContext())) {
            proButton.setVisibility(View.VISIBLE);
        } else {
            proButton.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * A text suggestion is applied as a query on whatever source is active.
     */
    @Override
    public void onSearchSuggestionSelected(SuggestFragment fragment, SearchSuggestion searchSuggestion) {
        closeSnippetSheet();
        applyTextQuery(searchFragment, searchSuggestion.getTitle());
    }

    /**
     * A FILTER source gets the text added to its query and a repository source to its embedded
     * filter query. Without a source, a new text-only query opens on the list tab as a history
     * candidate.
     */
    public void applyTextQuery(SearchFragment searchFragment, String query) {
        final OoiDataSource listDataSource = getListDataSource();
        if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQueryX filterQuery = ((FilterQuerySource) listDataSource).getFilterQuery();
            applyFilterQuery(filterQuery.newBuilder().query(query).build(), getNavigationManager().getSelectedTag());

        } else if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            final RepositoryQuery repositoryQuery = ((QuerySource) listDataSource).getRepositoryQuery();

            // A repository query without an embedded filter starts from an empty FilterQueryX
            // builder; the cast is needed because query() returns the base builder type.
            FilterQuery.FilterQueryBuilder repositoryFilterQueryBuilder = repositoryQuery.mFilterQuery != null ? repositoryQuery.mFilterQuery.newBuilder() :
                                                                          FilterQueryX.builder();
            RepositoryQuery filteredQuery = repositoryQuery.newBuilder().filterQuery(((FilterQueryX.Builder) repositoryFilterQueryBuilder
                    .query(query))
                    .build()).build();
            applyRepositoryQuery(filteredQuery, getNavigationManager().getSelectedTag());
        } else {
            FilterQueryX textFilterQuery = FilterQueryX.builder().query(query).build();
            applySearchQuery(textFilterQuery, "item_list", true);
        }
    }

    public final void applyTextQueryFromString(String query) {
        applyTextQuery(searchFragment, query);
    }

    @Override
    public void onQueryTextChanged(SearchFragment fragment, String text) {
        // Each keystroke is forwarded to the suggest list when it exists.
        SuggestFragment suggestFragment = this.suggestFragment;
        if (suggestFragment != null) {
            suggestFragment.setQuery(text);
        }
    }

    @Override
    public void onSuggestLoadingChanged(SuggestFragment fragment, boolean isLoading) {
        // Busy while suggestions load in a visible suggest list, or whenever hasActiveLoading is
        // true.
        searchFragment.setBusy(isLoading && !fragment.isHidden() || hasActiveLoading());
    }

    @Override
    public void onCoordinateSuggestionSelected(SuggestFragment fragment, CoordinateSuggestion coordinateSuggestion) {

        // Coordinate and location suggestions both close the sheet, collapse search, switch to the
        // map and hand the selection to the snippet view model.
        closeSnippetSheet();
        searchFragment.collapseSearch();
        getNavigationManager().selectItem("navigation_item_map", true);
        getSnippetViewModel().selectCoordinateSuggestion(coordinateSuggestion);

    }

    @Override
    public void onLocationSuggestionSelected(final SuggestFragment fragment, final LocationSuggestion locationSuggestion) {
        closeSnippetSheet();
        searchFragment.collapseSearch();
        getNavigationManager().selectItem("navigation_item_map", true);
        getSnippetViewModel().selectLocationSuggestion(locationSuggestion);
    }

    @Override
    public void onEnterCoordinatesSuggestionSelected(final SuggestFragment fragment, final EnterCoordinatesSuggestion enterCoordinatesSuggestion) {
        // The action depends on the user, resolved asynchronously in updateProButtonVisibility.
        MembershipGates.observeUser(fragment, this::updateProButtonVisibility);

    }

    /**
     * A REGION suggestion under a FILTER source rewrites the existing list's arguments so the
     * region replaces the bounding box, then reloads in place. Every suggestion is then selected
     * on the map tab.
     */
    @Override
    public void onOoiSuggestionSelected(SuggestFragment fragment, OoiSuggestion ooiSuggestion) {
        final OoiDataSource listDataSource = getListDataSource();
        if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.FILTER
                && ooiSuggestion.getType() == Suggestion.Type.REGION) {
            // Regions from the suggest fragment use the same filter query as the current data source.
            final FilterQueryX filterQuery = ((FilterQuerySource) listDataSource).getFilterQuery();
            final SnippetListFragment existingFragment = getListFragment();
            final Bundle args = existingFragment != null ? existingFragment.getArguments() : null;
            final SnippetListFragment.Builder builder =
                    args != null ? SnippetListFragment.newBuilder(args) : null;
            if (builder != null) {
                FilterQueryX newQuery = filterQuery.newBuilder()
                        .region(ooiSuggestion.getId())
                        .boundingBox(null)
                        .build();
                builder.setFilterQuery(newQuery);

                args.putAll(builder.toBundle());
                existingFragment.setArguments(args);
                existingFragment.reload();
            }
        }
        closeSnippetSheet();
        searchFragment.collapseSearch();
        getNavigationManager().selectItem("navigation_item_map", true);
        getSnippetViewModel().selectOoiSuggestion(ooiSuggestion);
    }

    /**
     * True for no source or a non-filter source; a filter source defers to isSearchableType.
     */
    public final boolean isFilterSearchNotType() {
        final OoiDataSource dataSource = getListDataSource();
        return dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER
               ? isSearchableType(((FilterQuerySource) dataSource).getFilterQuery()) : true;
    }

    /**
     * True when the module's arguments define a data source.
     */
    public final boolean hasFallbackArguments() {
        final SnippetListFragment.Builder builder = SnippetListFragment.newBuilder(getArguments());
        return builder.getDataSource() != null;
    }

    /**
     * Two repository sources always match. Two filter sources match when their type sets are equal
     * or both null; a null query on either side, mixed source kinds or a missing source give
     * false.
     */
    public final boolean isSameSearchAsArguments() {
        OoiDataSource currentDataSource = getListDataSource();
        final SnippetListFragment.Builder builder = SnippetListFragment.newBuilder(getArguments());
        OoiDataSource argumentsDataSource = builder.getDataSource();

        if (currentDataSource != null && currentDataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY
                && argumentsDataSource != null && argumentsDataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            return true;
        }

        if (currentDataSource != null && currentDataSource.getType() == OoiDataSource.DataSourceType.FILTER
                && argumentsDataSource != null && argumentsDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            FilterQueryX arg = ((FilterQuerySource) argumentsDataSource).getFilterQuery();
            FilterQueryX current = ((FilterQuerySource) currentDataSource).getFilterQuery();
            if (arg == null || current == null) {
                return false;
            }

            Set<SearchType> argTypes = arg.getTypes();
            Set<SearchType> currentTypes = current.getTypes();
            if (argTypes == null && currentTypes == null) {
                return true;
            }
            return argTypes != null && argTypes.equals(currentTypes);
        }

        return false;
    }

    /**
     * With zoomToBboxForNextResults set, super picks the bounds. Otherwise a text-less filter
     * scoped by a box or regions returns null, so the camera stays on the area the user chose.
     */
    @Override
    public BoundingBox computeBoundingBox(@NonNull PagerData<OoiSnippet> result) {
        if (zoomToBboxForNextResults) {
            return super.computeBoundingBox(result);
        } else {
            final OoiDataSource listDataSource = getListDataSource();
            if (listDataSource != null && listDataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                final FilterQuery query = ((FilterQuerySource) listDataSource).getFilterQuery();
                if (query.getQuery() == null && // for text searches zoom to results in any case
                        (query.getBoundingBox() != null || query.getRegions() != null && !query.getRegions().isEmpty())
                ) {
                    return null;
                }
            }
            return super.computeBoundingBox(result);
        }
    }

    /**
     * Rounds the same way as onMapIdle, so the two stay comparable.
     */
    public final void updateZoomLevel(@NonNull MapInteraction mapInteraction) {
        zoomLevel = (int) Math.round(mapInteraction.getZoom());
    }

    /**
     * Bottom-bar modules hide the search back button.
     */
    public final void onChildBackStackChanged() {
        if (searchFragment != null) {
            searchFragment.setBackButtonVisible(!isBottomBarItem());
        }
    }

    /**
     * Removes the listener this view registered, so a recreated view does not stack a second
     * listener on the same child manager.
     */
    @Override
    public void onDestroyView() {
        if (suggestBackStackListener != null) {
            getChildFragmentManager().removeOnBackStackChangedListener(suggestBackStackListener);
            suggestBackStackListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Writes under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_zoom_to_bbox_for_next_results", zoomToBboxForNextResults);
        BundleUtils.put(outState, "state_cached_fallback_search_bounding_box", fallbackBoundingBox);
    }

}
