/*
 * Map module with two layouts chosen by device size: a dual-pane layout, where a start pane of
 * LayoutHelper's golden width sits beside an end pane, and a single-pane layout, where both panes
 * fill the width and a navigation control switches between the map and other items. onViewCreated
 * restores app bar offsets and the selected item tag, looks up the panes and app bars, creates the
 * subclass's NavigationManager, then calls applyNavigationState to pick the layout. The inner
 * NavigationManager types hold the selection, write its tag back to selectedNavigationItemTag and
 * notify the NavigationItemListener. createMapConfig turns app bar offsets, banners, filter bar
 * and elevation profile into map padding.
 */
package com.zendelix.showcase.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.ToolbarFragment.MapHandler;
import com.zendelix.showcase.framework.ToolbarFragment.PaddingProvider;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.MapConfig;
import com.zendelix.showcase.map.MapFragment;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import util.LayoutChangeListener;
import app.snippet.LayoutHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SplitScreenFragment extends MapSnippetModule {

	/**
	 * Looked up in onViewCreated; any of them can be null if the layout lacks the id, which is why
	 * the layout methods check before use.
	 */
	private View splitScreenLayoutStart;
	private View splitScreenLayoutEnd;
	private NavigationManager navigationManager;
	private View listContainer;

	private AppBarLayout appBarStart;
	private AppBarLayout appBarEnd;

	/**
	 * Absolute collapse offsets of the two app bars in pixels, 0 meaning fully expanded; saved
	 * with the instance state and used both to restore expansion and to size map padding.
	 */
	private int appBarStartOffset;
	private int appBarEndOffset;

	/**
	 * Held in final fields so the same instance can be removed before it is added again, keeping
	 * one registration however often a layout is applied.
	 */
	private final AppBarLayout.OnOffsetChangedListener appBarStartOffsetListener = this::onAppBarStartOffsetChanged;
	private final AppBarLayout.OnOffsetChangedListener appBarEndOffsetListener = this::onAppBarEndOffsetChanged;
	/**
	 * Recreated on each layout apply, so the previous instance is kept here to be removed first.
	 */
	private LayoutChangeListener appBarStartLayoutListener;
	private LayoutChangeListener appBarEndLayoutListener;

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "state_selected_navigation_item_tag";
	/**
	 * Tag that the code here treats as the map item; subclasses are expected to give their map
	 * item this tag.
	 */
	public static final String NAVIGATION_ITEM_MAP = "navigation_item_map";
	private static final String STATE_APP_BAR_START_OFFSET = "state_app_bar_start_offset";
	private static final String STATE_APP_BAR_END_OFFSET = "state_app_bar_end_offset";

	private NavigationItemListener navigationListener;

	/**
	 * Tag of the selected navigation item; saved in onSaveInstanceState and overwritten by
	 * NavigationManager.setSelectedItem on every accepted selection.
	 */
	private String selectedNavigationItemTag;

	/**
	 * Applies the split screen layout.
	 */
	public void applyLandscapeLayout() {
		if (appBarEnd != null) {
			appBarEnd.setVisibility(View.VISIBLE);
			// setExpanded restores only expanded versus collapsed, without animation, so a partly
			// collapsed bar comes back fully collapsed.
			appBarEnd.setExpanded(appBarEndOffset == 0, false);
			appBarEnd.removeOnOffsetChangedListener(appBarEndOffsetListener);
			appBarEnd.addOnOffsetChangedListener(appBarEndOffsetListener);
			if (appBarEndLayoutListener != null) {
				appBarEnd.removeOnLayoutChangeListener(appBarEndLayoutListener);
			}
			// On each layout change, if the map handler reports the map as ready, the end app bar
			// is moved up by its own height, off the top; otherwise the padding provider
			// recomputes.
			appBarEnd.addOnLayoutChangeListener(appBarEndLayoutListener = new LayoutChangeListener() {
				@Override
				public void onLayoutChanged() {
					MapHandler mapHandler = getMapHandler();
					PaddingProvider paddingProvider = getPaddingProvider();
					if (mapHandler != null && mapHandler.isMapReady()) {
						appBarEnd.setTranslationY(-appBarEnd.getHeight());
					} else if (paddingProvider != null) {
						paddingProvider.update();
					}
				}
			});
		}
		if (splitScreenLayoutStart != null && splitScreenLayoutEnd != null) {
			// Apply widths to landscape layout
			LayoutHelper.setGoldenWidth(splitScreenLayoutStart, Gravity.START);
			// With the map ready, the end pane takes the full width and the start pane is shifted
			// left by the golden width, out of view; otherwise the end pane gets what remains
			// beside the golden-width start pane.
			if (getMapHandler().isMapReady()) {
				LayoutHelper.setFullWidth(splitScreenLayoutEnd, 1);
				splitScreenLayoutStart.setTranslationX(-LayoutHelper.getGoldenWidth(requireContext()));
			} else {
				LayoutHelper.setWidthMinusGolden(splitScreenLayoutEnd, Gravity.END);
				splitScreenLayoutStart.setTranslationX(0f);
			}
			// The snippet container is sized to the golden width and centred at the bottom in both
			// cases.
			View snippetContainer = getSnippetContainer();
			if (snippetContainer != null) {
				LayoutHelper.setGoldenWidth(snippetContainer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			}
		}
	}

	/**
	 * Creates the navigation manager for this fragment's layout.
	 */
	@NonNull
	public abstract NavigationManager createNavigationManager();

	@NonNull
	public abstract String getDefaultNavigationItemTag();

	@Nullable
	public AppBarLayout getAppBarEnd() {
		return appBarEnd;
	}

	@Nullable
	public AppBarLayout getAppBarStart() {
		return appBarStart;
	}

	@Nullable
	public NavigationManager getNavigationManager() {
		return navigationManager;
	}

	/**
	 * The view that holds the list pane, read by isListExpanded.
	 */
	public void setListContainer(@Nullable View listContainer) {
		this.listContainer = listContainer;
	}

	/**
	 * Whether the list pane covers the map: single-pane layout, a list container set, and an item
	 * other than the map selected.
	 */
	public boolean isListExpanded() {
		return listContainer != null && !isSplitScreenEnabled() && navigationManager != null
				&& navigationManager.getSelectedItem() != null && !navigationManager.isSelected(NAVIGATION_ITEM_MAP);
	}

	private void onAppBarStartOffsetChanged(@NonNull AppBarLayout appBarLayout, int offset) {
		// Offsets arrive as zero or negative while collapsing, so the absolute value is stored,
		// and an unchanged value returns early. Padding refreshes only once the bar is fully
		// collapsed: with a scroll range of 120, an offset of -120 triggers an update but -60 does
		// not.
		if (appBarStartOffset == Math.abs(offset)) return;

		appBarStartOffset = Math.abs(offset);

		final PaddingProvider paddingProvider = getPaddingProvider();
		if (paddingProvider != null && appBarStartOffset == appBarStart.getTotalScrollRange()) {
			paddingProvider.update();
		}
	}

	/**
	 * Same rule as the start handler, applied to the end app bar used in the dual-pane layout.
	 */
	private void onAppBarEndOffsetChanged(@NonNull AppBarLayout appBarLayout, int offset) {
		if (appBarEndOffset == Math.abs(offset)) return;

		appBarEndOffset = Math.abs(offset);

		final PaddingProvider paddingProvider = getPaddingProvider();
		if (paddingProvider != null && appBarEndOffset == appBarEnd.getTotalScrollRange()) {
			paddingProvider.update();
		}
	}

	/**
	 * Registers the navigation listener.
	 */
	public void setNavigationListener(@Nullable NavigationItemListener navigationListener) {
		this.navigationListener = navigationListener;
	}

	public void refreshNavigation() {
		// Passes feedback true, unlike the initial call from onViewCreated, which passes false.
		applyNavigationState(true);
	}

	private void applyNavigationState(boolean feedback) {
		NavigationManager navigationManager = this.navigationManager;
		if (navigationManager != null) {
			// Pass initially selected tab
			navigationManager.setSelectedItem(selectedNavigationItemTag, false, true, feedback);
			// Enabling also installs the click or tab listeners in the concrete managers, so it
			// must run for the control to react.
			navigationManager.setItemEnabled(true);
			// reset hides the navigation control in dual-pane, where both panes are on screen at
			// once.
			if (isSplitScreenEnabled()) {
				navigationManager.reset();
				// Prepare the navigation based on device size
				applyLandscapeLayout();
			} else {
				applyPortraitLayout();
				// Disable map if we are in portrait mode and not in the map tab
				disableMapInteraction();
			}
		}
	}

	/**
	 * Applies the single pane layout.
	 */
	public void applyPortraitLayout() {
		// Single-pane uses only the start app bar, so the end one is hidden; the start bar gets
		// the same expansion restore and listener re-registration as the end bar gets in
		// applyLandscapeLayout.
		if (appBarEnd != null) {
			appBarEnd.setVisibility(View.GONE);
		}
		if (appBarStart != null) {
			appBarStart.setExpanded(appBarStartOffset == 0, false);
			appBarStart.removeOnOffsetChangedListener(appBarStartOffsetListener);
			appBarStart.addOnOffsetChangedListener(appBarStartOffsetListener);
			if (appBarStartLayoutListener != null) {
				appBarStart.removeOnLayoutChangeListener(appBarStartLayoutListener);
			}
			appBarStart.addOnLayoutChangeListener(appBarStartLayoutListener = new LayoutChangeListener() {
				@Override
				public void onLayoutChanged() {
					MapHandler mapHandler = getMapHandler();
					PaddingProvider paddingProvider = getPaddingProvider();
					if (mapHandler != null && mapHandler.isMapReady()) {
						appBarStart.setTranslationY(-appBarStart.getHeight());
					} else if (paddingProvider != null) {
						paddingProvider.update();
					}
				}
			});
		}
		if (splitScreenLayoutStart != null && splitScreenLayoutEnd != null) {
			// Apply widths to portrait layout
			splitScreenLayoutStart.setTranslationX(0f);
			LayoutHelper.setFullWidth(splitScreenLayoutStart, 1);
			LayoutHelper.setFullWidth(splitScreenLayoutEnd, 1);
		}
	}

	/**
	 * Is the split screen layout shown?
	 *
	 * @return True if the split screen layout is shown
	 */
	public boolean isSplitScreenEnabled() {
		FragmentActivity activity = getActivity();
		// Returns false while no activity is attached, so callers then take the single-pane path.
		return activity != null && LayoutHelper.isDualPane(activity);
	}

	@NonNull
	@Override
	public MapConfig createMapConfig() {
		// Starts from the superclass config and adds padding one layer at a time, so the order of
		// the blocks below decides which top padding each later step reads.
		MapConfig.Builder mapConfig = super.createMapConfig()
				.newBuilder();
		Context context = getContext();
		MapHandler mapHandler = getMapHandler();
		// Without a context or map handler, the superclass config is returned unchanged.
		if (context == null || mapHandler == null) return mapConfig.build();

		// Left padding equals the start pane width from applyLandscapeLayout only in dual-pane
		// with the map not ready; in every other case it is 0.
		mapConfig.setLeftPadding((isSplitScreenEnabled() && !mapHandler.isMapReady()) ? LayoutHelper.getGoldenWidth(context) : 0);

		final OoiElevationProfileView elevationProfileView = getElevationProfileView();
		final View filterBarView = getFilterBarView();

		LayoutHelper.applyElevationPadding(getActivity(), elevationProfileView, mapHandler.isMapReady() || !isSplitScreenEnabled());

		int backgroundHeight;
		// Bottom padding is the bar's measured height minus how far it is collapsed, plus the
		// current top padding: a 200 px bar collapsed by 80 with top padding 0 gives 120. A bar
		// with no scroll range counts as not collapsed.
		if (isSplitScreenEnabled() && appBarEnd != null) {
			backgroundHeight = 0;
			int scrollRange = appBarEnd.getTotalScrollRange();
			if (scrollRange > 0) {
				backgroundHeight += appBarEndOffset;
			}
			mapConfig.setBottomPadding(appBarEnd.getMeasuredHeight() - backgroundHeight + mapConfig.getTopPadding());
		} else if (appBarStart != null) {
			backgroundHeight = 0;
			int scrollRange = appBarStart.getTotalScrollRange();
			if (scrollRange > 0) {
				backgroundHeight = appBarStartOffset;
			}
			mapConfig.setBottomPadding(appBarStart.getMeasuredHeight() - backgroundHeight + mapConfig.getTopPadding());
		}

		// A visible banner slides to 0 when the map is ready and to the config's hidden
		// translation otherwise, after cancelling any running animation; its measured height then
		// adds to both paddings.
		final View statusBannerView = getStatusBannerView();
		if (statusBannerView != null && statusBannerView.getVisibility() == View.VISIBLE) {
			statusBannerView.animate().cancel();
			statusBannerView.animate()
					.translationY(mapHandler.isMapReady() ? 0f
							: mapConfig.getHiddenTranslation(getActivity()))
					.start();

			final int paddingHeight = statusBannerView.getMeasuredHeight();
			mapConfig.setBottomPadding(mapConfig.getBottomPadding() + paddingHeight)
					.setTopPadding(mapConfig.getTopPadding() + paddingHeight);
		}

		final View spotHeightsBannerView = getSpotHeightsBannerView();
		if (spotHeightsBannerView != null && spotHeightsBannerView.getVisibility() == View.VISIBLE) {
			spotHeightsBannerView.animate().cancel();
			spotHeightsBannerView.animate()
					.translationY(mapHandler.isMapReady() ? 0f
							: mapConfig.getHiddenTranslation(getActivity()))
					.start();

			final int paddingHeight = spotHeightsBannerView.getMeasuredHeight();
			mapConfig.setBottomPadding(mapConfig.getBottomPadding() + paddingHeight)
					.setTopPadding(mapConfig.getTopPadding() + paddingHeight);
		}

		// Stays 0 when the filter bar is hidden; it is reused below as the elevation profile's
		// target translation when the map is ready.
		int filterTranslation = 0;
		if (filterBarView != null && filterBarView.getVisibility() == View.VISIBLE) {
			int filterHeight = filterBarView.getMeasuredHeight();

			// Handle padding for filter bar
			filterBarView.animate().cancel();
			filterBarView.animate()
					.translationY(mapHandler.isMapReady() ? -filterHeight
							: mapConfig.getHiddenTranslation(getActivity()))
					.start();

			// With the map ready, the bar moves up by its own height and adds no padding;
			// otherwise it adds its full height, so a 48 px bar adds 48 to both paddings.
			filterTranslation = mapHandler.isMapReady() ? 0 : filterHeight;

			mapConfig.setBottomPadding(mapConfig.getBottomPadding() + filterTranslation)
					.setTopPadding(mapConfig.getTopPadding() + filterTranslation);
		}

		if (elevationProfileView != null && elevationProfileView.getVisibility() == View.VISIBLE) {
			// Handle padding for elevation profile
			elevationProfileView.animate().cancel();
			elevationProfileView.animate()
					.translationY(mapHandler.isMapReady() ? filterTranslation
							: mapConfig.getHiddenTranslation(getActivity()))
					.start();

			// An open drawer counts drawer, handle and pager heights; a closed one counts only its
			// header.
			int elevationProfileHeight = elevationProfileView.isDrawerOpen()
					? elevationProfileView.getDrawerHeight() + elevationProfileView.getHandlerHeight() + elevationProfileView.getPagerHeight() :
					elevationProfileView.getHeaderHeight();

			mapConfig.setBottomPadding(mapConfig.getBottomPadding() + elevationProfileHeight)
					.setTopPadding(mapConfig.getTopPadding() + elevationProfileHeight);
		}

		// Snippet padding stays on only if the superclass enabled it and the elevation profile is
		// not shown.
		mapConfig.setSnippetPaddingEnabled(mapConfig.isSnippetPaddingEnabled() && !isElevationProfileShown());

		return mapConfig.build();
	}

	@Override
	public void disableMapInteraction() {
		// Only map controls are turned off, and only in single-pane with a non-map item selected;
		// in every other case, including before a navigation manager exists, the superclass
		// behaviour applies.
		if (!isSplitScreenEnabled() && getNavigationManager() != null &&
				!getNavigationManager().isSelected(NAVIGATION_ITEM_MAP)) {
			// In portrait mode without the map item selected the map controls are disabled
			setMapControlsEnabled(false);
		} else {
			super.disableMapInteraction();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onViewCreated, which runs again when the view is re-created.
		outState.putString(STATE_SELECTED_NAVIGATION_ITEM, selectedNavigationItemTag);
		outState.putInt(STATE_APP_BAR_START_OFFSET, appBarStartOffset);
		outState.putInt(STATE_APP_BAR_END_OFFSET, appBarEndOffset);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Offsets are restored before applyNavigationState, whose layout methods pass them to
		// setExpanded.
		if (savedInstanceState != null) {
			appBarStartOffset = savedInstanceState.getInt(STATE_APP_BAR_START_OFFSET, 0);
			appBarEndOffset = savedInstanceState.getInt(STATE_APP_BAR_END_OFFSET, 0);
		}
		// A tag already held in the field is kept; only when it is null does the saved tag, or
		// else the subclass default, apply.
		if (selectedNavigationItemTag == null) {
			selectedNavigationItemTag = (savedInstanceState != null) ?
					savedInstanceState.getString(STATE_SELECTED_NAVIGATION_ITEM, getDefaultNavigationItemTag()) :
					getDefaultNavigationItemTag();
		}
		// Force the map item while the map handler reports the map as ready
		if (getMapHandler()
				.isMapReady() && !NAVIGATION_ITEM_MAP.equals(selectedNavigationItemTag)) {
			selectedNavigationItemTag = NAVIGATION_ITEM_MAP;
		}

		appBarStart = view.findViewById(R.id.app_bar_start);
		appBarEnd = view.findViewById(R.id.app_bar_end);
		LayoutHelper.allowForceDarkAppBar(appBarStart);
		LayoutHelper.allowForceDarkAppBar(appBarEnd);
		splitScreenLayoutStart = view.findViewById(R.id.split_screen_layout_start);
		splitScreenLayoutEnd = view.findViewById(R.id.split_screen_layout_end);

		// Must follow the view lookups and the tag resolution above, because applyNavigationState
		// immediately selects selectedNavigationItemTag on the new manager.
		navigationManager = createNavigationManager();

		applyNavigationState(false);
	}

	@Override
	public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent mapEvent) {
		super.onMapEvent(mapFragment, mapEvent);
		// Download display and fullscreen hide the surrounding chrome: in dual-pane the start pane
		// slides left by its width, the end app bar slides up and the end pane goes full width; in
		// single-pane only the start app bar slides up. The hide and disabled events reverse these
		// moves.
		switch (mapEvent) {
			case DOWNLOAD_SHOW:
			case FULLSCREEN_ENABLED:
				if (isSplitScreenEnabled()) {
					splitScreenLayoutStart.animate()
							.translationX(-splitScreenLayoutStart.getMeasuredWidth())
							.start();
					appBarEnd.animate().translationY(-appBarEnd.getHeight()).start();
					LayoutHelper.setFullWidth(splitScreenLayoutEnd, 1);
				} else {
					appBarStart.animate().translationY(-appBarStart.getHeight()).start();
				}
				break;
			case DOWNLOAD_HIDE:
			case FULLSCREEN_DISABLED:
				if (isSplitScreenEnabled()) {
					splitScreenLayoutStart.animate().translationX(0f).start();
					appBarEnd.animate().translationY(0f).start();
					LayoutHelper.setWidthMinusGolden(splitScreenLayoutEnd, Gravity.END);
				} else {
					appBarStart.animate().translationY(0f).start();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Two-item toggle on a single card that always displays the item not selected, so tapping it
	 * switches to the item it shows.
	 */
	public class CardNavigationManager extends NavigationManager {

		private final NavigationItem firstItem;
		private final NavigationItem secondItem;
		private final CardTextView cardView;

		public CardNavigationManager(CardTextView cardView, NavigationItem firstItem, NavigationItem secondItem) {
			super(Arrays.asList(firstItem, secondItem));
			this.firstItem = firstItem;
			this.secondItem = secondItem;
			this.cardView = cardView;
		}

		@Override
		public void updateItemView(@NonNull NavigationItem selectedItem) {
			if (selectedItem.equals(firstItem)) {
				cardView.setText(secondItem.titleRes);
				cardView.setImageResource(secondItem.iconRes);
			} else {
				cardView.setText(firstItem.titleRes);
				cardView.setImageResource(firstItem.iconRes);
			}
		}

		@Override
		public void setItemEnabled(boolean enabled) {
			cardView.setEnabled(enabled);
			if (enabled) {
				cardView.setOnClickListener(this::onCardClick);
			}
		}

		@Override
		public void hideView() {
			cardView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void hideInitially() {
			cardView.setVisibility(View.INVISIBLE);
		}

		private void onCardClick(View button) {
			// With nothing selected yet, a tap does nothing.
			NavigationItem selectedItem = getSelectedItem();
			if (selectedItem != null) {
				if (selectedItem.equals(firstItem)) {
					selectItem(secondItem.tag, true);
				} else {
					selectItem(firstItem.tag, true);
				}
			}
		}
	}

	/**
	 * Same two-item toggle on a floating action button showing only the other item's icon; hiding
	 * uses GONE rather than INVISIBLE, so the button gives up its space.
	 */
	public class ButtonNavigationManager extends NavigationManager {
		private final NavigationItem firstItem;
		private final NavigationItem secondItem;
		private final FloatingActionButton button;

		public ButtonNavigationManager(FloatingActionButton button, NavigationItem firstItem, NavigationItem secondItem) {
			super(Arrays.asList(firstItem, secondItem));
			this.firstItem = firstItem;
			this.secondItem = secondItem;
			this.button = button;
		}

		private void onButtonClick(View button) {
			NavigationItem selectedItem = getSelectedItem();
			if (selectedItem != null) {
				if (selectedItem.equals(firstItem)) {
					selectItem(secondItem.tag, true);
				} else {
					selectItem(firstItem.tag, true);
				}
			}
		}

		@Override
		public void updateItemView(@NonNull NavigationItem selectedItem) {
			if (selectedItem.equals(firstItem)) {
				button.setImageResource(secondItem.iconRes);
			} else {
				button.setImageResource(firstItem.iconRes);
			}
		}

		@Override
		public void setItemEnabled(boolean enabled) {
			button.setEnabled(enabled);
			if (enabled) {
				button.setOnClickListener(this::onButtonClick);
			}
		}

		@Override
		public void hideView() {
			button.setVisibility(View.GONE);
		}

		@Override
		public void hideInitially() {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one tab per item, each tagged with the item tag so a tab selection maps back to its
	 * item.
	 */
	public class TabNavigationManager extends NavigationManager implements TabLayout.OnTabSelectedListener {

		private final TabLayout tabLayout;

		public TabNavigationManager(TabLayout tabLayout, List<NavigationItem> items) {
			super(items);
			this.tabLayout = tabLayout;

			// Use the app bar text color for both tab states
			tabLayout.setTabTextColors(getResources().getColor(com.zendelix.navigation.R.color.customer_colors__app_bar_text),
					getResources().getColor(com.zendelix.navigation.R.color.customer_colors__app_bar_text));

			for (NavigationItem item : items) {
				TabLayout.Tab tab = tabLayout.newTab();
				tab.setText(item.titleRes);
				// An icon resource of 0 means the tab has no icon.
				if (item.iconRes != 0) {
					tab.setIcon(item.iconRes);
				}
				tab.setTag(item.tag);
				tabLayout.addTab(tab);
			}
		}

		@Override
		public void updateItemView(@NonNull NavigationItem selectedItem) {
			// Selecting the matching tab fires onTabSelected when the listener is registered,
			// which calls selectItemAndNotify with triggerUpdate false, so the tabs are not
			// updated a second time.
			if (tabLayout != null) {
				for (int i = 0; i < tabLayout.getTabCount(); i++) {
					TabLayout.Tab tab = tabLayout.getTabAt(i);
					if (selectedItem.tag.equals(tab.getTag())) {
						tab.select();
						break;
					}
				}
			}
		}

		// Selects the navigation item stored in the tab's tag
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			String tag = (String) tab.getTag();
			if (tag != null) {
				selectItemAndNotify(tag, true, false);
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			// Ignore.
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			// Ignore.
		}

		@Override
		public void setItemEnabled(boolean enabled) {
			tabLayout.setEnabled(enabled);
			if (enabled) {
				// Removing before adding keeps a single registration even when enabled repeatedly.
				tabLayout.removeOnTabSelectedListener(this);
				tabLayout.addOnTabSelectedListener(this);
			}
		}

		@Override
		public void hideView() {
			tabLayout.setVisibility(View.GONE);
		}

		@Override
		public void hideInitially() {
			tabLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds a copy of the items and the current selection while subclasses supply the view. Every
	 * selection path ends in setSelectedItem, which ignores unknown tags, stores the tag in the
	 * outer field, refreshes padding when animated and tells the listener the new and old tags.
	 */
	public abstract class NavigationManager {

		private final List<NavigationItem> items;

		NavigationItem selectedItem;
		boolean initialized;

		public NavigationManager(List<NavigationItem> items) {
			// Copied so later changes to the caller's list do not affect lookups.
			this.items = new ArrayList<>(items);
		}

		public abstract void updateItemView(@NonNull NavigationItem selectedItem);

		public abstract void setItemEnabled(boolean enabled);

		// Hides the navigation view
		public void reset() {
			hideView();
		}

		@Nullable
		public String getSelectedTag() {
			return selectedItem != null ? selectedItem.tag : null;
		}

		@Nullable
		public NavigationItem getSelectedItem() {
			return selectedItem;
		}

		@Nullable
		public final NavigationItem findItem(String tag) {
			for (NavigationItem item : items) {
				// Item tags must not be null, as equals is called on them; if tags repeat, the
				// first match wins.
				if (item.tag.equals(tag)) {
					return item;
				}
			}
			return null;
		}

		// Hides the view and marks the manager as initialized
		public void initialize() {
			hideInitially();
			initialized = true;
		}

		// Selects the item with the given tag and updates its view
		public void selectItem(@Nullable String tag, boolean feedback) {
			selectItemAndNotify(tag, feedback, true);
		}

		/**
		 * selectItem passes triggerUpdate true, while tab selection passes false because the tab
		 * already shows the choice.
		 */
		public void selectItemAndNotify(@Nullable String tag, boolean feedback, boolean triggerUpdate) {
			setSelectedItem(tag, feedback, triggerUpdate, true);
		}

		public void setSelectedItem(@Nullable String tag, boolean feedback, boolean triggerUpdate, boolean animated) {
			NavigationItem item = findItem(tag);
			// A null or unknown tag leaves the selection, the stored tag and the listener
			// untouched.
			if (item == null) return;

			String oldTag = null;
			if (selectedItem != null) {
				oldTag = selectedItem.tag;
			}
			selectedItem = item;
			if (triggerUpdate) {
				updateItemView(selectedItem);
			}

			selectedNavigationItemTag = selectedItem.tag;

			final PaddingProvider paddingProvider = getPaddingProvider();
			if (paddingProvider != null && animated) {
				paddingProvider.update();
			}

			if (navigationListener != null) {
				navigationListener.onNavigationItemSelected(selectedItem.tag, oldTag, feedback);
			}
		}

		public abstract void hideView();

		public abstract void hideInitially();

		public boolean isSelected(String tag) {
			return selectedItem != null && selectedItem.tag.equals(tag);
		}

		public boolean isInitialized() {
			return initialized;
		}
	}

	/**
	 * Immutable item description; the tab manager treats an iconRes of 0 as no icon.
	 */
	public static class NavigationItem {
		@StringRes
		private final int titleRes;
		@DrawableRes
		private final int iconRes;
		private final String tag;

		public NavigationItem(@StringRes int titleRes, @DrawableRes int iconRes, String tag) {
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.tag = tag;
		}
	}

	/**
	 * Callback for navigation item changes.
	 */
	public interface NavigationItemListener {
		void onNavigationItemSelected(@NonNull String itemTag, @Nullable String previousItemTag, boolean feedback);
	}
}
