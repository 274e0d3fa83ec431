/*
 * Plugs static map images into Glide. The factory builds a loader that wraps Glide's own URL
 * loader, which also produces an InputStream. For each request, the loader first fills in a size
 * from the target dimensions when the image has none. It then maps the image's object id to a
 * backend id through the repository manager, turns the result into a URL and hands that URL to the
 * wrapped loader.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

/**
 * This factory ensures that a static map image with an OAX ID is replaced by one with a specific
 * URL before the loader is used.
 *
 * @exclude
 */
public class StaticMapImageLoaderFactory implements ModelLoaderFactory<StaticMapImage, InputStream> {

    private final Context mContext;

    private final StaticMapModule mStaticMapModule;

    public StaticMapImageLoaderFactory(Context context, StaticMapModule staticMapModule) {
        mContext = context;
        mStaticMapModule = staticMapModule;
    }

    /**
     * Asks Glide's multi-factory for the loader registered for GlideUrl to InputStream, so the
     * actual fetching stays with whatever Glide uses for plain URLs.
     */
    @Override
    public ModelLoader<StaticMapImage, InputStream> build(MultiModelLoaderFactory factory) {
        ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader =
                factory.build(GlideUrl.class, InputStream.class);

        return new StaticMapImageLoader(mContext, mStaticMapModule, defaultUrlModelLoader);
    }

    /**
     * The factory holds nothing that needs releasing.
     */
    @Override
    public void teardown() {
    }

    public static class StaticMapImageLoader implements ModelLoader<StaticMapImage, InputStream> {

        private final StaticMapModule mStaticMapModule;

        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        private final RepositoryManager mRepositoryManager;

        public StaticMapImageLoader(Context context,
                StaticMapModule staticMapModule,
                ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {

            mRepositoryManager = RepositoryManager.instance(context);
            mStaticMapModule = staticMapModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        /**
         * Claims every static map image; cases that cannot be resolved are dropped later in
         * buildLoadData by returning null.
         */
        @Override
        public boolean handles(StaticMapImage staticMapImage) {
            return true;
        }

        @Override
        public LoadData<InputStream> buildLoadData(StaticMapImage staticMapImage,
                                                       int width,
                                                       int height,
                                                       Options options) {

            // Integer.MIN_VALUE marks a dimension that was not requested
            if (staticMapImage.mSize == null
                    && (height != Integer.MIN_VALUE || width != Integer.MIN_VALUE)) {
                // A size is derived only when the image has none and at least one dimension was
                // asked for; an unrequested dimension becomes -1 through Math.max, so width 300
                // with height Integer.MIN_VALUE yields maintainAspect(300, -1).
                staticMapImage = staticMapImage.newBuilder()
                        .maintainAspect(Math.max(width, -1), Math.max(height, -1))
                        .build();
            }

            if (staticMapImage.getOoiId() == null) {
                return null;
            }

            // The single id goes in as a one-element list; any result other than exactly one
            // backend id, including null, means Glide gets no load data.
            List<String> remoteIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(
                    CollectionUtils.wrap(staticMapImage.getOoiId()));

            if (remoteIds == null || remoteIds.size() != 1) {
                return null;
            }

            // The URL is built from a new image carrying the backend id in place of the original
            // object id.
            final StaticMapImage remoteStaticMapImage = staticMapImage.newBuilder()
                    .ooiId(remoteIds.get(0))
                    .build();

            // createUrl can yield null, and in that case this model is not loaded.
            final String url = remoteStaticMapImage.createUrl(mStaticMapModule);
            if (url == null) {
                return null;
            }

            final GlideUrl glideUrl = new GlideUrl(url);

            // Loading of the URL is delegated to the default loader
            return mDefaultUrlModelLoader.buildLoadData(glideUrl, width, height, options);
        }
    }
}
