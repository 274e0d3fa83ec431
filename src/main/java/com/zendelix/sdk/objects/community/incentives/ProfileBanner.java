/*
 * Holds the content of a profile banner as an immutable object: name, title, body text, an
 * optional icon and button, a background colour and a light-text flag. Jackson fills it through
 * the Builder, whose setters are bound to JSON keys by their JsonProperty names. Callers create
 * one with builder(), or derive a changed copy with newBuilder(). isValid() then checks that the
 * four required strings are present.
 */
package com.zendelix.sdk.objects.community.incentives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * A profile banner.
 */
@JsonDeserialize(builder = ProfileBanner.Builder.class)
public class ProfileBanner
    implements Validatable
{

    private final String mName;
    private final String mTitle;
    private final String mText;
    private final IconFontIcon mIcon;
    private final String mButtonText;
    private final String mButtonUrl;
    private final String mBgColor;
    /**
     * Kept as a primitive, so the banner never returns null for this flag; the Builder's setter
     * decides how a null input is mapped.
     */
    private final boolean mIsTextColorLight;

    /**
     * Copies the builder's current values, so any setter called on the builder afterwards does not
     * reach this instance.
     */
    private ProfileBanner(Builder builder)
    {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mText = builder.mText;
        mIcon = builder.mIcon;
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
        mBgColor = builder.mBgColor;
        mIsTextColorLight = builder.mIsTextColorLight;
    }

    public String getBgColor()
    {
        return mBgColor;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public String getButtonUrl()
    {
        return mButtonUrl;
    }

    public IconFontIcon getIcon()
    {
        return mIcon;
    }

    public String getName()
    {
        return mName;
    }

    public String getText()
    {
        return mText;
    }

    public boolean getTextColorLight()
    {
        return mIsTextColorLight;
    }

    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public boolean isValid()
    {
        // Only name, title, text and background colour are required; icon, button text and button
        // URL may be null and the banner still counts as valid.
        return mName != null
            && mTitle != null
            && mText != null
            && mBgColor != null;
    }

    /**
     * Starts a Builder preloaded with every field of this banner, so setting one value and calling
     * build() yields a copy that differs only in that value, while this instance stays unchanged.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Mutable counterpart whose setters all return the builder for chaining; build() can be called
     * more than once, and each call creates a new banner from the values set so far.
     */
    public static final class Builder
    {
        private String mName;
        private String mTitle;
        private String mText;
        private IconFontIcon mIcon;
        private String mButtonText;
        private String mButtonUrl;
        private String mBgColor;
        private boolean mIsTextColorLight;

        /**
         * Jackson creates the builder through this no-argument constructor before applying the
         * JSON properties.
         */
        @SuppressWarnings("unused")
        public Builder()
        { }

        public Builder(ProfileBanner object)
        {
            mName = object.mName;
            mTitle = object.mTitle;
            mText = object.mText;
            mIcon = object.mIcon;
            mButtonText = object.mButtonText;
            mButtonUrl = object.mButtonUrl;
            mBgColor = object.mBgColor;
            mIsTextColorLight = object.mIsTextColorLight;
        }

        @JsonProperty("bgColor")
        public Builder bgColor(String bgColor)
        {
            mBgColor = bgColor;
            return this;
        }

        public ProfileBanner build()
        {
            return new ProfileBanner(this);
        }

        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText)
        {
            mButtonText = buttonText;
            return this;
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl)
        {
            mButtonUrl = buttonUrl;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon)
        {
            mIcon = icon;
            return this;
        }

        @JsonProperty("isTextColorLight")
        public Builder isTextColorLight(Boolean isTextColorLight)
        {
            // Boolean.TRUE.equals maps a JSON null to false without the unboxing
            // NullPointerException that assigning the Boolean directly would throw; only an
            // explicit true sets the flag.
            mIsTextColorLight = Boolean.TRUE.equals(isTextColorLight);
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text)
        {
            mText = text;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }
    }
}
