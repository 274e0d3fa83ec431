/*
 * A list row for one filter option whose selection control is a checkbox. After inflation it finds
 * its header, secondary box and checkbox, and setChecked, getState and toggle all read or write
 * that checkbox. setFilterSetting stores the setting and hides the checkbox for slider-type
 * filters. Views for the entries of a multi-value filter are collected in a list, in the order
 * they are added. The views must be inflated before any state call, or the checkbox is still null.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.ArrayList;
import java.util.List;

import filtermodule.FilterModuleWrapper;

public class FilterModuleMultiSelectWrapper extends LinearLayout implements FilterModuleWrapper {

    public LinearLayout header;
    public FilterSetting filterSetting;
    public CheckBox checkbox;
    public View secondaryBox;
    /**
     * The same list instance is handed out by getMultiValueChildItems, so callers see and can
     * change its contents; duplicates are kept.
     */
    public final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleMultiSelectWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // These lookups run only once inflation is done, so the three view fields stay null until
        // then.
        header = findViewById(R.id.filter_module_item_header);
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        checkbox = findViewById(R.id.filter_module_item_checkbox);
    }

    @Override
    public void setChecked(Boolean state)
    {
        // The parameter is a boxed Boolean, so passing null throws a NullPointerException when it
        // is unboxed.
        checkbox.setChecked(state);
    }

    @Override
    public boolean getState()
    {
        return checkbox.isChecked();
    }

    @Override
    public void toggle()
    {
        // Goes through getCheckbox and setCheckbox, which touch the same checkbox as setChecked
        // and getState.
        setCheckbox(!getCheckbox());
    }

    public final void initViews(Context context)
    {
    }

    public boolean getCheckbox()
    {
        return checkbox.isChecked();
    }

    public void setCheckbox(boolean state)
    {
        checkbox.setChecked(state);
    }

    @Override
    public FilterSetting getFilterSetting()
    {
        return filterSetting;
    }

    public void setFilterSetting(FilterSetting filterSetting)
    {
        this.filterSetting = filterSetting;

        // If this runs before onFinishInflate, the checkbox is still null and is not hidden,
        // though the setting is still stored.
        if (filterSetting != null && checkbox != null) {
            // For slider types hide the checkbox.
            if (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER ||
                    filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER)
            {
                // Nothing in this class makes the checkbox visible again, so a later non-slider
                // setting leaves it hidden.
                checkbox.setVisibility(GONE);
            }
        }
    }

    @Override
    public void addMultiValueChildItem(View multiValueChildItem)
    {
        // The view is appended without checking whether it is already in the list.
        multiValueChildItems.add(multiValueChildItem);
    }

    @Override
    public List<View> getMultiValueChildItems()
    {
        return multiValueChildItems;
    }
}
