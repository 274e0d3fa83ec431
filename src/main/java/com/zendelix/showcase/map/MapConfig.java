package com.zendelix.showcase.map;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * How a screen wants the shared map laid out: padding around the visible map area (-1 = unset) and
 * which map controls show. Flags left null keep the map's current state.
 */
public class MapConfig {
    public final boolean mapUserVisible;
    public final int[] padding;
    @Nullable public final int[] fullscreenPadding;
    public final int additionalMapScalePadding;
    @Nullable public final Boolean bottomButtonsVisible;
    @Nullable public final Boolean mapButtonsVisible;
    @Nullable public final Integer compassVisibility;
    @Nullable public final Boolean mapLockButtonEnabled;
    @Nullable public final Boolean facilityButtonVisible;
    @Nullable public final Boolean mapScaleViewEnabled;
    @Nullable public final Boolean locationButtonVisible;
    @Nullable public final Boolean zoomButtonsEnabled;
    @Nullable public final Integer menuResId;
    @Nullable public final Integer maxZoom;
    public final boolean translucentStatusBar;
    public final boolean drawerEnabled;
    public final boolean animated;
    public final boolean fullScreen;
    public final boolean showToolbar;
    public final boolean bottomBarVisible;
    public final boolean snippetPaddingEnabled;
    public final int snippetHeight;
    /** Extra margin for the map's floating action button, in pixels. */
    public final int fabMargin;
    /** Whether the map navigation item is the selected one. */
    public final boolean navigationItemMap;

    private MapConfig(Builder b) {
        mapUserVisible = b.mapUserVisible;
        padding = new int[]{b.leftPadding, b.topPadding, b.rightPadding, b.bottomPadding};
        fullscreenPadding = b.fullscreenPadding;
        additionalMapScalePadding = b.additionalMapScalePadding;
        bottomButtonsVisible = b.showMapControls;
        mapButtonsVisible = b.mapButtonsVisible;
        compassVisibility = b.compassVisibility;
        mapLockButtonEnabled = b.mapLockButtonEnabled;
        facilityButtonVisible = b.facilityButtonVisible;
        mapScaleViewEnabled = b.scaleEnabled;
        locationButtonVisible = b.showLocationButton;
        zoomButtonsEnabled = b.zoomButtonsEnabled;
        menuResId = b.menuResId;
        maxZoom = b.maxZoom;
        translucentStatusBar = b.translucentStatusBar;
        drawerEnabled = b.drawerEnabled;
        animated = b.animated;
        fullScreen = b.fullScreen;
        showToolbar = b.showToolbar;
        bottomBarVisible = b.bottomBarVisible;
        snippetPaddingEnabled = b.snippetPaddingEnabled;
        snippetHeight = b.snippetHeight;
        fabMargin = b.fabMargin;
        navigationItemMap = b.navigationItemMap;
    }

    /** The map below the toolbar with all controls shown. */
    public static MapConfig defaultConfig(@Nullable Activity activity) {
        Builder builder = new Builder();
        if (activity != null) {
            TypedValue value = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                builder.setTopPadding(TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics()));
            }
        }
        return builder.setShowMapControls(true).setCompassEnabled(true).setScaleEnabled(true).build();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private boolean mapUserVisible = true;
        private int leftPadding = -1;
        private int topPadding = -1;
        private int rightPadding = -1;
        private int bottomPadding = -1;
        private int[] fullscreenPadding;
        private int additionalMapScalePadding;
        private Boolean showMapControls;
        private Boolean mapButtonsVisible;
        private Integer compassVisibility;
        private Boolean mapLockButtonEnabled;
        private Boolean facilityButtonVisible;
        private Boolean scaleEnabled;
        private Boolean showLocationButton;
        private Boolean zoomButtonsEnabled;
        private Integer menuResId;
        private Integer maxZoom;
        private boolean translucentStatusBar;
        private boolean drawerEnabled = true;
        private boolean animated = true;
        private boolean fullScreen;
        private boolean showToolbar = true;
        private boolean bottomBarVisible = true;
        private boolean snippetPaddingEnabled = true;
        private int snippetHeight;
        private int fabMargin;
        private boolean navigationItemMap;

        public Builder() {
        }

        Builder(MapConfig c) {
            mapUserVisible = c.mapUserVisible;
            leftPadding = c.padding[0];
            topPadding = c.padding[1];
            rightPadding = c.padding[2];
            bottomPadding = c.padding[3];
            fullscreenPadding = c.fullscreenPadding;
            additionalMapScalePadding = c.additionalMapScalePadding;
            showMapControls = c.bottomButtonsVisible;
            mapButtonsVisible = c.mapButtonsVisible;
            compassVisibility = c.compassVisibility;
            mapLockButtonEnabled = c.mapLockButtonEnabled;
            facilityButtonVisible = c.facilityButtonVisible;
            scaleEnabled = c.mapScaleViewEnabled;
            showLocationButton = c.locationButtonVisible;
            zoomButtonsEnabled = c.zoomButtonsEnabled;
            menuResId = c.menuResId;
            maxZoom = c.maxZoom;
            translucentStatusBar = c.translucentStatusBar;
            drawerEnabled = c.drawerEnabled;
            animated = c.animated;
            fullScreen = c.fullScreen;
            showToolbar = c.showToolbar;
            bottomBarVisible = c.bottomBarVisible;
            snippetPaddingEnabled = c.snippetPaddingEnabled;
            snippetHeight = c.snippetHeight;
            fabMargin = c.fabMargin;
            navigationItemMap = c.navigationItemMap;
        }

        public Builder setPadding(int padding) {
            leftPadding = topPadding = rightPadding = bottomPadding = padding;
            return this;
        }

        public Builder setLeftPadding(int padding) { leftPadding = padding; return this; }

        public Builder setTopPadding(int padding) { topPadding = padding; return this; }

        public Builder setRightPadding(int padding) { rightPadding = padding; return this; }

        public Builder setBottomPadding(int padding) { bottomPadding = padding; return this; }

        public int getLeftPadding() { return leftPadding; }

        public int getTopPadding() { return topPadding; }

        public int getBottomPadding() { return bottomPadding; }

        /** How far a view below the toolbar moves up to hide: the top padding and the status bar. */
        public float getHiddenTranslation(@Nullable Activity activity) {
            int statusBar = 0;
            if (activity != null && translucentStatusBar) {
                Resources resources = activity.getResources();
                int id = resources.getIdentifier("status_bar_height", "dimen", "android");
                statusBar = id != 0 ? resources.getDimensionPixelSize(id) : 0;
            }
            return -(Math.max(topPadding, 0) + statusBar);
        }

        /** How far a view placed at the top moves down to sit below the toolbar: the opposite of the hidden translation. */
        public int getOffsetY(@Nullable Activity activity) {
            return Math.round(-getHiddenTranslation(activity));
        }

        public Builder setFullscreenPadding(int[] padding) { fullscreenPadding = padding; return this; }

        public Builder setAdditionalMapScalePadding(int padding) { additionalMapScalePadding = padding; return this; }

        public Builder setMapUserVisible(boolean visible) { mapUserVisible = visible; return this; }

        public Builder setShowMapControls(boolean show) { showMapControls = show; return this; }

        public Builder setMapButtonsVisible(boolean visible) { mapButtonsVisible = visible; return this; }

        public Builder setCompassEnabled(boolean enabled) { compassVisibility = enabled ? View.VISIBLE : View.GONE; return this; }

        public Builder setMapLockButtonEnabled(boolean enabled) { mapLockButtonEnabled = enabled; return this; }

        public Builder setFacilityButtonVisible(boolean visible) { facilityButtonVisible = visible; return this; }

        public Builder setScaleEnabled(boolean enabled) { scaleEnabled = enabled; return this; }

        public Builder setShowLocationButton(boolean show) { showLocationButton = show; return this; }

        public Builder setZoomButtonsEnabled(boolean enabled) { zoomButtonsEnabled = enabled; return this; }

        public Builder setMenuResId(@Nullable Integer resId) { menuResId = resId; return this; }

        public Builder setMaxZoom(int zoom) { maxZoom = zoom; return this; }

        public Builder setTranslucentStatusBar(boolean translucent) { translucentStatusBar = translucent; return this; }

        public Builder setDrawerEnabled(boolean enabled) { drawerEnabled = enabled; return this; }

        public Builder setAnimated(boolean animated) { this.animated = animated; return this; }

        public Builder setFullScreen(boolean fullScreen) { this.fullScreen = fullScreen; return this; }

        public Builder setShowToolbar(boolean show) { showToolbar = show; return this; }

        public Builder setBottomBarVisible(boolean visible) { bottomBarVisible = visible; return this; }

        public Builder setSnippetPaddingEnabled(boolean enabled) { snippetPaddingEnabled = enabled; return this; }

        public boolean isSnippetPaddingEnabled() { return snippetPaddingEnabled; }

        public Builder setSnippetHeight(int height) { snippetHeight = height; return this; }

        public Builder setFabMargin(int margin) { fabMargin = margin; return this; }

        public Builder setNavigationItemMap(boolean selected) { navigationItemMap = selected; return this; }

        public MapConfig build() {
            return new MapConfig(this);
        }
    }
}
