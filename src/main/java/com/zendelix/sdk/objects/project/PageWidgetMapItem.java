package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

import java.util.List;

/**
 * A widget with a static map of an object; tapping it opens the listed objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetMapItem
    extends PageWidgetItem
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("dataIds")
    private List<IdObject> mDataIds;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("dataIds")
    public List<IdObject> getDataIds()
    {
        return mDataIds;
    }

    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }
}
