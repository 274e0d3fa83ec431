/*
 * Lets Glide load a SocialShareImage as an InputStream by turning it into a URL and passing it to
 * Glide's own URL loader. The factory asks the MultiModelLoaderFactory for the
 * GlideUrl-to-InputStream loader and wraps it in SocialSharingImageLoader. That loader fits the
 * requested size into the image model, maps its ooi id from a local id to a backend id through the
 * RepositoryManager, builds the URL with the SocialShareImageModule, and delegates to the URL
 * loader. A missing id, a failed mapping or a null URL yields null LoadData.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.modules.SocialShareImageModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

/**
 * Holds the context and module handed to each loader it builds; teardown has nothing to release.
 */
public class SocialShareImageLoaderFactory implements ModelLoaderFactory<SocialShareImage, InputStream> {

    private final Context mContext;
    private final SocialShareImageModule mSocialShareImageModule;

    /**
     * Constructor
     */
    public SocialShareImageLoaderFactory(final Context context, final SocialShareImageModule socialShareImageModule) {

        mContext = context;
        mSocialShareImageModule = socialShareImageModule;
    }

    @NonNull
    @Override
    public ModelLoader<SocialShareImage, InputStream> build(@NonNull final MultiModelLoaderFactory multiFactory) {

        // The registered URL loader is looked up on every build call and performs the actual
        // stream loading.
        final ModelLoader<GlideUrl, InputStream> urlLoader =
            multiFactory.build(GlideUrl.class, InputStream.class);

        return new SocialSharingImageLoader(mContext, mSocialShareImageModule, urlLoader);
    }

    @Override
    public void teardown() {
        // Do nothing
    }

    /**
     * handles returns true for every model, so each SocialShareImage reaches buildLoadData.
     */
    public static class SocialSharingImageLoader implements ModelLoader<SocialShareImage, InputStream> {

        private final RepositoryManager mRepositoryManager;
        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        private final SocialShareImageModule mSocialShareImageModule;

        public SocialSharingImageLoader(final Context context, final SocialShareImageModule socialShareImageModule,
            final ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {

            // Each loader gets the RepositoryManager instance for the given context when it is
            // constructed.
            mRepositoryManager = RepositoryManager.instance(context);

            mSocialShareImageModule = socialShareImageModule;

            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        @Override
        public boolean handles(@NonNull SocialShareImage socialShareImage) {
            return true;
        }

        @Nullable
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull SocialShareImage socialShareImage, int width, int height, @NonNull final Options options) {

            // A target size is written into the image model only when neither dimension is original. For a 300x200 request,
            // an image without a size gets maintainAspect(300, 200); one with a size keeps its
            // operation with 300x200.
            if (height != Target.SIZE_ORIGINAL && width != Target.SIZE_ORIGINAL) {

                // Request is not for the original source:
                if (socialShareImage.mSize == null) {
                    // The image (from glide) was loaded without any scale option
                    socialShareImage = socialShareImage.newBuilder().maintainAspect(width, height).build();
                } else {
                    // The image (from glide) already has a size operation, apply it with the requested dimensions
                    socialShareImage = socialShareImage.newBuilder().specificOperation(
                        socialShareImage.mSize.getOperation(),
                        width,
                        height).build();
                }
            }

            // An image without an ooi id cannot be turned into a URL, so no load data is produced.
            final String ooiId = socialShareImage.getOoiId();
            if (ooiId == null) {
                return null;
            }

            // The ooi id is wrapped in a single-element list and mapped to a backend id.
            final List<String> backendIds =
                mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(ooiId));

            // The mapping counts only when exactly one backend id comes back; a null list or any
            // other size gives null load data.
            if (backendIds != null && backendIds.size() == 1) {

                // The model is rebuilt with the backend id before the URL is created; the same
                // width, height and options are then passed on to the URL loader.
                final String url = socialShareImage.newBuilder().ooiId(backendIds.get(0)).build().createUrl(mSocialShareImageModule);
                if (url == null) {
                    return null;
                } else {
                    return mDefaultUrlModelLoader.buildLoadData(new GlideUrl(url), width, height, options);
                }

            } else {
                return null;
            }
        }
    }
}
