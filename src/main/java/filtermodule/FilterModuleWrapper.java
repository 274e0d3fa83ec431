package filtermodule;

import android.view.View;

import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

/**
 * A row of the filter module that stands for one filter setting and can be checked. Rows of a
 * MULTI_VALUE filter keep their values in child views.
 */
public interface FilterModuleWrapper {

    void setChecked(Boolean state);

    boolean getState();

    void toggle();

    FilterSetting getFilterSetting();

    void addMultiValueChildItem(View multiValueChildItem);

    List<View> getMultiValueChildItems();
}
