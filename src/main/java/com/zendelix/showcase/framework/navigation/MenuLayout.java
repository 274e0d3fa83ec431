/*
 * Shows the items of an inflated menu resource as a vertical stack of TextViews and reports taps
 * as navigation selections. applyAttributes reads the menu resource and a checkable flag, and
 * inflateMenu builds one row per item that carries the item's id. findMenuItem uses that id to map
 * a tapped row back to its MenuItem. updateItems copies current item state (visibility, enabled,
 * checked, title, icon) onto the rows; it runs on attach and on every invalidate, so callers
 * change the Menu and then invalidate. Selection goes through setSelectedItem, which, when
 * checkable, checks the selected item and unchecks the others before notifying the listener.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.navigation.R;

import app.menu.PopupMenuWrapper;

import display.DensityUtils;

import androidx.core.content.ContextCompat;

/**
 * A simple wrapper of a Menu that is being displayed as a plain layout.
 */
public class MenuLayout extends LinearLayout implements View.OnClickListener {

    public Menu menu;

    public boolean checkable;

    public NavigationView.OnNavigationItemSelectedListener itemSelectedListener;

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    @Nullable
    public final MenuItem findMenuItem(View view) {
        // Works because each row's view id equals its item's id. Returns null before any menu
        // exists or for an id the menu does not contain.
        return (menu != null) ? menu.findItem(view.getId()) : null;
    }

    public void inflateMenu(@MenuRes int menuRes) {
        // Old rows are removed even when menuRes is 0, which leaves the layout empty.
        removeAllViews();

        if (menuRes != 0) {
            menu = new PopupMenuWrapper(getContext()).inflate(menuRes).getMenu();

            int iconSize = DensityUtils.dpToPixelSize(getContext(), 24f);
            int horizontalPadding = DensityUtils.dpToPixelSize(getContext(), 16f);
            int verticalPadding = DensityUtils.dpToPixelSize(getContext(), 12f);
            int drawableCompoundPadding = DensityUtils.dpToPixelSize(getContext(), 32f);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                TextView textView = new TextView(getContext());

                // The shared id is the only link between a row and its item; findMenuItem and
                // updateItems both depend on it.
                textView.setId(item.getItemId());
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                textView.setBackgroundResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.menu_item_background_ripple);
                textView.setCompoundDrawablePadding(drawableCompoundPadding);
                textView.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

                Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                if (typeface != null) {
                    textView.setTypeface(typeface, Typeface.NORMAL);
                }

                // No title is set here. Rows get their text in updateItems, which runs on attach
                // or invalidate.
                Drawable icon = item.getIcon();

                if (icon != null) {
                    icon.setBounds(0, 0, iconSize, iconSize);
                    textView.setCompoundDrawablesRelative(icon, null, null, null);
                }

                textView.setOnClickListener(this);

                // Each row fills the width and is 48dp tall. The icon is 24dp square with 32dp
                // between icon and text.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPixelSize(getContext(), 48f));
                addView(textView, layoutParams);
            }
        }
    }

    public final void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 is the menu resource and index 1 is the checkable flag, following the order
            // of this array.
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {com.huawei.wearengine.R.attr.menu, android.R.attr.checkable});

            int menuRes = ta.getResourceId(0, 0);
            checkable = ta.getBoolean(1, false);

            ta.recycle();

            // Called from the constructor, so the rows exist before the view is attached.
            inflateMenu(menuRes);
        }
    }

    public final void updateItems() {
        int iconSize = DensityUtils.dpToPixelSize(getContext(), 24f);

        for (int i = 0; i < getChildCount(); i++) {
            // Assumes every child is a TextView, which holds while rows are added only by
            // inflateMenu.
            TextView textView = (TextView) getChildAt(i);

            if (textView != null) {
                MenuItem item = findMenuItem(textView);

                // A row is hidden when its item is missing, invisible or disabled, so disabled
                // items disappear rather than appearing dimmed.
                if (item == null || !item.isVisible() || !item.isEnabled()) {
                    textView.setVisibility(View.GONE);
                }
                else {
                    // The checked item is marked by drawing a color resource as the row's
                    // foreground; unchecked rows clear it.
                    if (item.isChecked()) {
                        textView.setForeground(ContextCompat.getDrawable(getContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_text_shadow));
                    }
                    else {
                        textView.setForeground(null);
                    }

                    textView.setVisibility(View.VISIBLE);
                    textView.setText(item.getTitle());

                    Drawable icon = item.getIcon();

                    if (icon != null) {
                        icon.setBounds(0, 0, iconSize, iconSize);
                        textView.setCompoundDrawablesRelative(icon, null, null, null);
                    }

                    textView.invalidate();
                }
            }
        }
    }

    public Menu getMenu() {
        return menu;
    }

    @Override // public
    public void invalidate() {
        // Refreshes the rows before the normal redraw, so calling invalidate() is how Menu changes
        // reach the layout.
        updateItems();
        super.invalidate();
    }

    @Override // public
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateItems();
    }

    @Override // public
    public void onClick(View v) {
        // Until a listener is set, taps do nothing, not even change the checked state.
        if (itemSelectedListener != null) {
            setSelectedItem(findMenuItem(v));
        }
    }

    public void setOnNavigationItemSelectedListener(@NonNull NavigationView.OnNavigationItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setSelectedItem(@Nullable MenuItem item) {
        if (item == null) {
            return;
        }

        // Example: with items A, B and C and B selected, B becomes checked and A and C unchecked,
        // then the rows refresh. When not checkable, the checked flags are left alone.
        if (checkable && menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                if (menuItem != null) {
                    menuItem.setChecked(menuItem.getItemId() == item.getItemId());
                }
            }

            updateItems();
        }

        if (itemSelectedListener != null) {
            // The listener's boolean result is not used; the checked state has already changed by
            // this point.
            itemSelectedListener.onNavigationItemSelected(item);
        }
    }

    public void setSelectedItemId(int itemId) {
        // An id with no matching item resolves to null, which setSelectedItem ignores.
        setSelectedItem((menu != null) ? menu.findItem(itemId) : null);
    }
}
