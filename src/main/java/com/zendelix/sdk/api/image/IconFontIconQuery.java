package com.zendelix.sdk.api.image;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

import imagetags.IconFontIconQueryConstructorTag;

/**
 * A query for loading icons from the icon font module.
 */
public class IconFontIconQuery extends GetQuery {

    /**
     * Valid density values for the icon font.
     */
    public enum Density {
        /**
         * The raw values are the strings sent as the density parameter.
         */
        DEFAULT("1x"),
        XDPI("2x"),
        XXDPI("3x"),
        XXXDPI("4x");

        public String mRawValue;

        Density(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Valid parameter names for the icon font url.
     */
    public enum ParameterName {
        /**
         * The raw values are the parameter keys under which the builder stores and the getters
         * read values.
         */
        NAME("name"),
        DENSITY("density"),
        HEIGHT("height"),
        COLOR("color"),
        COLOR_NAME("colorName");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * The tag only selects this public overload; it delegates to the private builder constructor.
     */
    public IconFontIconQuery(Builder builder, IconFontIconQueryConstructorTag tag) {
        this(builder);
    }

    private IconFontIconQuery(Builder builder) {
        super(builder);
    }

    /**
     * Returns a newly created query builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new {@link Builder}, pre-populated with the properties of this query.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Getters return the raw stored strings, as set by the builder, without parsing.
     */
    public String getColor() {
        return getStringValue(ParameterName.COLOR.mRawValue);
    }

    public String getColorName() {
        return getStringValue(ParameterName.COLOR_NAME.mRawValue);
    }

    public String getDensity() {
        return getStringValue(ParameterName.DENSITY.mRawValue);
    }

    public String getHeight() {
        return getStringValue(ParameterName.HEIGHT.mRawValue);
    }

    public String getName() {
        return getStringValue(ParameterName.NAME.mRawValue);
    }

    /**
     * The builder for {@link IconFontIconQuery}s.
     */
    public static final class Builder extends GetQuery.GetQueryBuilder<Builder, IconFontIconQuery> {

        public Builder() {
        }

        /**
         * Derives a new builder from the given query.
         */
        public Builder(IconFontIconQuery query) {
            super(query);
        }

        @Override
        public IconFontIconQuery build() {
            return new IconFontIconQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Sets the name of the icon.
         */
        public Builder name(String name) {
            return set(ParameterName.NAME.mRawValue, name);
        }

        /**
         * Sets the density of the icon (1x, 2x, 3x, 4x)
         *
         * @see Density
         */
        public Builder density(Density density) {
            return set(ParameterName.DENSITY.mRawValue, density.mRawValue);
        }

        /**
         * Sets the density as string (the allowed values are: 1x, 2x, 3x, 4x)
         *
         * @see #density(Density)
         */
        public Builder densityString(String density) {
            return set(ParameterName.DENSITY.mRawValue, density);
        }

        /**
         * Sets the color of the icon.
         */
        public Builder color(int color) {
            return color(Integer.toHexString(color));
        }

        /**
         * Sets the color of the icon as hex string; a leading '#' is removed.
         */
        public Builder color(String color) {
            // replace removes every '#' in the string, not only a leading one: "#12ab34" becomes
            // "12ab34".
            return set(ParameterName.COLOR.mRawValue, color != null ? color.replace("#", "") : null);
        }

        /**
         * Sets the name of the color.
         */
        public Builder colorName(String colorName) {
            return set(ParameterName.COLOR_NAME.mRawValue, colorName);
        }

        /**
         * Sets the height of the icon.
         */
        public Builder height(int height) {
            return set(ParameterName.HEIGHT.mRawValue, String.valueOf(height));
        }

        /**
         * Sets the height of the icon as a string.
         */
        public Builder height(String height) {
            return set(ParameterName.HEIGHT.mRawValue, height);
        }

        /**
         * Fills in the name, color and colorName properties from an {@link IconFontIcon}.
         */
        public Builder icon(IconFontIcon iconFontIcon) {
            name(iconFontIcon.getName());
            color(iconFontIcon.getColor());
            colorName(iconFontIcon.getColorName());

            return this;
        }

    }

}
