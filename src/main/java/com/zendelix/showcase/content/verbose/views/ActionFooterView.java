/*
 * Shows a row of up to four icon buttons built from a menu resource that is chosen for the
 * detailed object passed to bind. populateMenu inflates that menu into a popup menu and keeps only
 * items whose action exists, is available and remains visible after OoiMenuHelper adjusts it. It
 * then binds the first four kept items to the fixed button list in order. bind counts the visible
 * buttons to show or hide the footer and both dividers, and sets the container's weight sum to
 * that count. Clicking a button reports its OoiAction to the ResultCallback given to
 * setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.ui.binding.LayoutHolder;

import app.avalanche.OoiAction;
import app.avalanche.ResultCallback;

import app.menu.PopupMenuWrapper;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.views.IconButton;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import formatting.TextFormatter;

import java.util.ArrayList;

import ui.avalanche.DetailModule;

import app.snippet.OoiMenuHelper;

public class ActionFooterView extends LinearLayout implements DetailModule {

    /**
     * Receives the action of a clicked button; clicks are ignored while it is null.
     */
    public ResultCallback listener;

    public LinearLayout buttonContainer;
    public View dividerTop;
    public View dividerBottom;

    /**
     * Holds the four buttons in layout order; populateMenu fills them by index, so its limit of
     * four must match this list's size.
     */
    public ArrayList<IconButton> iconButtons;

    public ActionFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutHolder holder = LayoutHolder.inflateFromContext(
                R.layout.view_action_footer,
                context,
                this);

        // The container id comes from the com.zendelix.navigation R class, unlike the other ids
        // here.
        buttonContainer = (LinearLayout) holder.findView(com.zendelix.navigation.R.id.button_layout);
        dividerTop = holder.findView(R.id.divider_top);
        dividerBottom = holder.findView(R.id.divider_bottom);

        iconButtons = new ArrayList<>();
        iconButtons.add((IconButton) holder.findView(R.id.button_1));
        iconButtons.add((IconButton) holder.findView(R.id.button_2));
        iconButtons.add((IconButton) holder.findView(R.id.button_3));
        iconButtons.add((IconButton) holder.findView(R.id.button_4));

        if (!isInEditMode()) {
            // The footer starts hidden at runtime until bind finds a visible button; the layout
            // editor preview keeps it shown.
            setVisible(false);
        }
    }

    private void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        dividerTop.setVisibility(visibility);
        dividerBottom.setVisibility(visibility);
        buttonContainer.setVisibility(visibility);
    }

    @Override
    public void bind(final OAX oaxSdk, final GlideRequests glide, final TextFormatter textFormatter, final OoiDetailed ooiDetailed) {
        // Add dynamic menu items depending on the OOI
        int menuResId = OoiMenuHelper.getMenuResId(getContext(), ooiDetailed);
        // A resource id of 0 means no menu applies, so no button is bound here and the count below
        // works from the buttons' existing state.
        if (menuResId != 0) {
            populateMenu(menuResId, ooiDetailed);
        }

        // Show/hide the footer depending on the visible buttons
        int buttonsVisible = 0;
        // Visibility is read from the buttons themselves, so buttons made visible by an earlier
        // bind are counted as well.
        for (IconButton button : iconButtons) {
            if (button.getVisibility() == View.VISIBLE) {
                buttonsVisible++;
            }
        }
        boolean footerVisible = buttonsVisible > 0;
        setVisible(footerVisible);

        // The weight sum equals the number of visible buttons, e.g. three visible buttons give a
        // sum of 3.
        buttonContainer.setWeightSum(buttonsVisible);
    }

    public final void bindMenuItem(MenuItem menuItem, IconButton button) {
        // The action is resolved once here and captured by the click listener, so the click
        // reports the action that was current at bind time.
        final OoiAction action = OoiAction.fromMenuItemId(menuItem.getItemId());
        button.setVisibility(View.VISIBLE);
        button.setText(menuItem.getTitle());
        button.setImage(menuItem.getIcon());
        button.setOnClickListener(v -> onMenuItemClick(action, v));
    }

    @Override
    public void setResultCallback(ResultCallback listener) {
        this.listener = listener;
    }

    public boolean isFooterVisible() {
        // Reflects the last setVisible call, which always sets the container together with both
        // dividers.
        return buttonContainer.getVisibility() == View.VISIBLE;
    }

    public final void onMenuItemClick(OoiAction action, View button) {
        if (listener != null) {
            listener.onResult(action);
        }
    }

    public final void populateMenu(int menuRes, OoiDetailed ooiDetailed) {
        // The popup menu serves only to inflate and read the menu items; it is not shown by this
        // code.
        PopupMenuWrapper popupMenu = new PopupMenuWrapper(getContext());
        popupMenu.inflate(menuRes);

        Menu menu = popupMenu.getMenu();
        ArrayList<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            // If the action cannot be handled, don't show the menu item
            final OoiAction action = OoiAction.fromMenuItemId(menuItem.getItemId());
            // Unhandled or unavailable actions are skipped before adjustment, so updateMenuItem
            // runs only for actions that can be handled.
            if (action == null || !action.isAvailable(getContext(), ooiDetailed)) {
                continue;
            }

            // Adjust item
            OoiMenuHelper.updateMenuItem(getContext(), menuItem, ooiDetailed);

            // Visibility is read after the helper has adjusted the item, so the helper's changes
            // decide whether it is kept.
            if (menuItem.isVisible()) {
                items.add(menuItem);
            }
        }

        // Add up to four menu items as IconButton
        final int itemSize = items.size();
        // Example: six kept items bind only the first four buttons; two kept items fill button_1
        // and button_2 and leave the other two untouched.
        for (int i = 0; i < itemSize && i < 4; i++) {
            bindMenuItem(items.get(i), iconButtons.get(i));
        }
    }
}
