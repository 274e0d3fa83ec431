/*
 * Holds a teaser widget as Jackson reads it from JSON: each field is bound by its @JsonProperty
 * name, and properties the class does not know are skipped. apply() hands the widget to a
 * PageWidgetItemAction, so callers can act on each widget kind without type checks.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A teaser widget: image, text and a button on a coloured background.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageWidgetTeaserItem
    extends PageWidgetItem
{
    @JsonProperty("image")
    private Image mImage;
    @JsonProperty("buttonText")
    private String mButtonText;
    @JsonProperty("buttonUrl")
    private String mButtonUrl;
    @JsonProperty("backgroundColor")
    private String mBackgroundColor;
    @JsonProperty("isTextColorLight")
    private boolean mIsTextColorLight;
    @JsonProperty("appearance")
    private Appearance mAppearance;

    @JsonProperty("image")
    public Image getImage()
    {
        return mImage;
    }

    @JsonProperty("buttonText")
    public String getButtonText()
    {
        return mButtonText;
    }

    @JsonProperty("buttonUrl")
    public String getButtonUrl()
    {
        return mButtonUrl;
    }

    @JsonProperty("backgroundColor")
    public String getBackgroundColor()
    {
        return mBackgroundColor;
    }

    @JsonProperty("isTextColorLight")
    public boolean isTextColorLight()
    {
        return mIsTextColorLight;
    }

    @JsonProperty("appearance")
    public Appearance getAppearance()
    {
        return mAppearance;
    }

    @Override
    public void apply(PageWidgetItemAction action)
    {
        // The static type of this is PageWidgetTeaserItem, so the compiler picks the action's
        // teaser overload of handle.
        action.handle(this);
    }

    /**
     * Which side the image is on.
     */
    public enum Appearance
    {
        /**
         * The JSON strings "left" and "right" map to these constants; any other string has no
         * constant to map to.
         */
        @JsonProperty("left")
        LEFT,
        @JsonProperty("right")
        RIGHT
    }
}
