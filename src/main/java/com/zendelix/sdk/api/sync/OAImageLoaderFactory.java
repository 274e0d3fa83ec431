/*
 * Plugs OAImage into Glide. The factory gives each loader Glide's own URL loader, and the loader
 * turns an image's id and options into the image server's URL, then hands the fetch to that URL
 * loader.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;

/**
 * Lets Glide load an {@link OAImage}: its id and options become the image server's URL
 * ({@link ImageModule#getImageUrl}), which Glide's URL loader then fetches.
 */
public class OAImageLoaderFactory implements ModelLoaderFactory<OAImage, InputStream> {

    private final ImageModule mImageModule;

    public OAImageLoaderFactory(ImageModule imageModule) {
        mImageModule = imageModule;
    }

    @NonNull
    @Override
    public ModelLoader<OAImage, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
        // Asks Glide for whichever loader is registered for GlideUrl to InputStream, so fetching
        // and caching by URL stay Glide's.
        return new OAImageLoader(mImageModule, factory.build(GlideUrl.class, InputStream.class));
    }

    @Override
    public void teardown() {
    }

    public static class OAImageLoader implements ModelLoader<OAImage, InputStream> {

        private final ImageModule mImageModule;

        private final ModelLoader<GlideUrl, InputStream> mUrlLoader;

        public OAImageLoader(ImageModule imageModule, ModelLoader<GlideUrl, InputStream> urlLoader) {
            mImageModule = imageModule;
            mUrlLoader = urlLoader;
        }

        @Override
        public boolean handles(@NonNull OAImage image) {
            // Images without an id are left to other loaders.
            return image.getId() != null;
        }

        @Nullable
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull OAImage image, int width, int height, @NonNull Options options) {
            String url = mImageModule.getImageUrl(image.getId(), image);
            // Glide's width and height are passed to the URL loader unchanged, while the URL
            // itself is built from the image's options. A null URL yields null, so this loader
            // starts no load.
            return url == null ? null : mUrlLoader.buildLoadData(new GlideUrl(url), width, height, options);
        }
    }
}
