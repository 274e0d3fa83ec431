/*
 * A list row for one filter option whose selection control is a radio button, giving single-choice
 * behaviour across a group. setChecked(true) first clears every wrapper in the shared uiGroup list
 * and then checks this row. For a multi-value filter it clears the radio buttons inside the item's
 * child views instead. selectItem and toggleItem do the same for one child view of a multi-value
 * filter: they clear this row's own button and its other children, then check the chosen child.
 * setUiGroup must be called before exclusivity takes effect, and the views must be inflated before
 * any state call.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.Parameter;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.ArrayList;
import java.util.List;

import filtermodule.FilterModuleWrapper;

public class FilterModuleSingleSelectWrapper extends LinearLayout implements FilterModuleWrapper {

    public LinearLayout header;
    public FilterSetting filterSetting;
    public RadioButton radioButton;
    public View secondaryBox;
    /**
     * While this is null, setChecked(true) checks only this row and clears nothing else.
     */
    public List<FilterModuleWrapper> uiGroup = null;
    public final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleSingleSelectWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        radioButton = findViewById(R.id.filter_module_item_radio_button);
        radioButton.setActivated(false);
        header = findViewById(R.id.filter_module_item_header);
    }

    @Override
    public void setChecked(Boolean state)
    {
        // The group is cleared only when checking; setChecked(false) just unchecks this row's own
        // button.
        if (state) {
            if (uiGroup != null) {
                // Deselect all items in the group, including MULTI_VALUE child items.
                for (FilterModuleWrapper item : uiGroup) {
                    // Every wrapper in the group must return a setting with a filter, because
                    // neither is null-checked here.
                    if (item.getFilterSetting().getFilter().getType() == Parameter.Type.MULTI_VALUE) {
                        for (View child : item.getMultiValueChildItems()) {
                            // Each child view must contain a radio button with this id; otherwise
                            // findViewById returns null and the next line throws.
                            RadioButton radioButton = child.findViewById(R.id.filter_module_item_radio_button);
                            radioButton.setChecked(false);
                        }
                    }
                    else {
                        // If this wrapper is itself in the group, it is unchecked here too, before
                        // the line below sets its final state.
                        item.setChecked(false);
                    }
                }
            }
        }
        // This runs after the clearing loop, so this row's own state wins even when the row is a
        // member of uiGroup.
        radioButton.setChecked(state);
    }

    @Override
    public boolean getState()
    {
        return radioButton.isChecked();
    }

    @Override
    public void toggle()
    {
        setChecked(!radioButton.isChecked());
    }

    public void selectItem(Boolean state, View childView)
    {
        // With true, the group is cleared first. With false, the group is left untouched. This
        // row's own button ends unchecked either way.
        setChecked(state);
        // Example from toggleItem on an unchecked child: state is true, so the group is cleared,
        // this button is unchecked, every child is unchecked, and then the chosen child is
        // checked. On a checked child, state is false, so the other children keep their state and
        // only the chosen child is unchecked.
        radioButton.setChecked(false);

        RadioButton childRadioButton = childView.findViewById(R.id.filter_module_item_radio_button);

        if (state) {
            if (multiValueChildItems != null) {
                for (View multiValueChildItem : multiValueChildItems) {
                    RadioButton radioButton = multiValueChildItem.findViewById(R.id.filter_module_item_radio_button);
                    radioButton.setChecked(false);
                }
            }
        }

        // This runs last, so the chosen child stays checked even if it is one of the
        // multiValueChildItems cleared above.
        childRadioButton.setChecked(state);
    }

    public void toggleItem(View item)
    {
        RadioButton radioButton = item.findViewById(R.id.filter_module_item_radio_button);
        // The new state is the opposite of the child's own radio button state, not of this row's
        // button.
        selectItem(!radioButton.isChecked(), item);
    }

    @Override
    public FilterSetting getFilterSetting()
    {
        return filterSetting;
    }

    public void setFilterSetting(FilterSetting filterSetting)
    {
        this.filterSetting = filterSetting;

        if (filterSetting != null && radioButton != null) {
            if (filterSetting.getUI() != null) {
                // For slider types hide the radio button.
                if (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER ||
                        filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER)
                {
                    radioButton.setVisibility(GONE);
                }
            }
        }
    }

    public void setUiGroup(List<FilterModuleWrapper> uiGroup)
    {
        // The list is kept by reference, so later changes to it by the caller affect which items
        // setChecked clears.
        this.uiGroup = uiGroup;
    }

    @Override
    public void addMultiValueChildItem(View multiValueChildItem)
    {
        multiValueChildItems.add(multiValueChildItem);
    }

    @Override
    public List<View> getMultiValueChildItems()
    {
        return multiValueChildItems;
    }
}
