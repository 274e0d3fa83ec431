/*
 * Lets Glide load waypoint icons by turning each icon model, made of a name and an optional
 * colour, into the platform's icon-font image URL. The factory gives each loader the platform data
 * and Glide's URL loader. The loader builds an icon query from the model and the requested height,
 * asks the platform for the URL, and passes it to the URL loader to fetch the stream. Models are
 * built with the nested builder from a waypoint, its icon or a bare name.
 */
package com.zendelix.sdk.api.sync;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.io.InputStream;
import java.util.Objects;

/**
 * Loads waypoint icons: an {@link OAWaypointIcon} becomes the platform's icon-font image URL,
 * which Glide's URL loader then fetches.
 *
 * @exclude
 */
public class WaypointIconLoaderFactory implements ModelLoaderFactory<WaypointIconLoaderFactory.OAWaypointIcon, InputStream> {

    /**
     * Source of the icon-font URL, shared with every loader this factory builds.
     */
    private final PlatformDataModule mPlatformData;

    public WaypointIconLoaderFactory(PlatformDataModule platformData) {
        mPlatformData = platformData;
    }

    @Override
    public ModelLoader<OAWaypointIcon, InputStream> build(MultiModelLoaderFactory factory) {
        // The download itself goes to whatever loader Glide has registered for GlideUrl to
        // InputStream.
        return new WaypointIconLoader(mPlatformData, factory.build(GlideUrl.class, InputStream.class));
    }

    /**
     * Nothing is held beyond shared references, so there is nothing to release.
     */
    @Override
    public void teardown() {
    }

    public static class WaypointIconLoader implements ModelLoader<OAWaypointIcon, InputStream> {

        private final PlatformDataModule mPlatformData;

        private final ModelLoader<GlideUrl, InputStream> mUrlLoader;

        public WaypointIconLoader(PlatformDataModule platformData, ModelLoader<GlideUrl, InputStream> urlLoader) {
            mPlatformData = platformData;
            mUrlLoader = urlLoader;
        }

        @Override
        public boolean handles(OAWaypointIcon icon) {
            // Icons without a name are refused here. A waypoint with no icon, or an icon with no
            // name, reaches this state through the builder.
            return icon.getIconName() != null;
        }

        @Override
        public LoadData<InputStream> buildLoadData(OAWaypointIcon icon, int width, int height, Options options) {
            // Only the height goes into the query; the width is passed on to the URL loader
            // unchanged.
            IconFontIconQuery.Builder query = IconFontIconQuery.builder().name(icon.getIconName());
            // Glide passes Integer.MIN_VALUE when the target has no fixed size
            if (height > 0) {
                query.height(height);
            }
            if (icon.getColor() != null) {
                query.color(icon.getColor());
            }
            return mUrlLoader.buildLoadData(new GlideUrl(mPlatformData.iconFontIconUrl(query.build())), width, height, options);
        }
    }

    /**
     * A waypoint icon to load: the icon's name and an optional colour.
     */
    public static final class OAWaypointIcon {

        private final String mIconName;

        private final String mColor;

        private OAWaypointIcon(Builder builder) {
            mIconName = builder.mIconName;
            mColor = builder.mColor;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getIconName() {
            return mIconName;
        }

        public String getColor() {
            return mColor;
        }

        /**
         * Two icons with the same name and colour compare equal and hash alike, with null matching
         * null.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof OAWaypointIcon && Objects.equals(mIconName, ((OAWaypointIcon) o).mIconName)
                    && Objects.equals(mColor, ((OAWaypointIcon) o).mColor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mIconName, mColor);
        }

        public static final class Builder {
            private String mIconName;
            private String mColor;

            public Builder from(WaypointIcon icon) {
                // A missing icon or icon name leaves the name null, which handles() then rejects.
                return iconName(icon != null && icon.getName() != null ? icon.getName().getRawValue() : null);
            }

            public Builder from(Waypoint waypoint) {
                return from(waypoint != null ? waypoint.getIcon() : null);
            }

            public Builder iconName(String iconName) {
                mIconName = iconName;
                return this;
            }

            public Builder color(int color) {
                // The colour is written as eight lowercase hex digits, zero-padded: 0xFF00FF00
                // gives "ff00ff00" and 0xFF0000 gives "00ff0000".
                return color(String.format("%08x", color));
            }

            public Builder color(String color) {
                // Every "#" is removed, not just a leading one, so "#ff0000" is stored as
                // "ff0000".
                mColor = color != null ? color.replace("#", "") : null;
                return this;
            }

            public OAWaypointIcon build() {
                return new OAWaypointIcon(this);
            }
        }
    }
}
