/*
 * Serves avalanche warning icons to Glide as bitmaps that are drawn on the device rather than
 * downloaded. The factory creates one OAX, and every loader it builds shares it. Each loader works
 * out a pixel size for the triangle and builds a cache key from the model's bottom, top and
 * optional altitude values. It then hands these values to a fetcher, which draws the bitmap off
 * the calling thread through the OAX block helper and reports the result to Glide's callback.
 * Tearing down the factory cancels the shared OAX.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportTriangleFactory;
import com.zendelix.sdk.api.image.BaseImageOptions;

import java.util.Locale;

/**
 * Glide model-loader factory that creates avalanche icon bitmaps.
 */
public class AvalancheImageCreatorFactory implements ModelLoaderFactory<AvalancheIconImage, Bitmap> {

    /**
     * Created once per factory and passed to every loader and fetcher it produces, so cancelling
     * it in teardown affects all of them.
     */
    private final OAX mOA;

    public AvalancheImageCreatorFactory(Context context) {
        this.mOA = new OAX(context);
    }

    @NonNull
    @Override
    public ModelLoader<AvalancheIconImage, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        // A new loader is returned on each call, but all of them wrap the same mOA instance.
        return new AvalancheImageCreator(mOA);
    }

    @Override
    public void teardown() {
        mOA.cancel();
    }

    public static class AvalancheImageCreator implements ModelLoader<AvalancheIconImage, Bitmap> {

        /**
         * The %s is filled with "bottom_top" or "bottom_top_altitude". The resulting string is
         * used only as the Glide cache key and is never opened as a URI.
         */
        private static final String LOCAL_IMAGE_URI_TEMPLATE = "local://image/avalanche_icon_%s";

        private final OAX mOA;

        public AvalancheImageCreator(OAX oa) {
            this.mOA = oa;
        }

        @Override
        public boolean handles(@NonNull AvalancheIconImage model) {
            // Every AvalancheIconImage is accepted, so this loader never passes a model on to
            // another loader.
            return true;
        }

        @Nullable
        @Override
        public LoadData<Bitmap> buildLoadData(
            @NonNull AvalancheIconImage model,
            int width,
            int height,
            @NonNull Options options) {

            int triangleWidth;
            int trianglHeight;
            BaseImageOptions.Size size = model.mSize;
            // The requested Glide size is used only when the model has no size of its own and at
            // least one dimension is not SIZE_ORIGINAL. Math.max turns SIZE_ORIGINAL, a large
            // negative value, into -1 so the builder sees "unknown". For example, width 200 with
            // height SIZE_ORIGINAL becomes maintainAspect(200, -1).
            if (size == null && (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL)) {
                size = model.newBuilder().maintainAspect(Math.max(width, -1), Math.max(height, -1)).build().mSize;
            }
            if (size != null) {
                triangleWidth = size.getWidth();
                trianglHeight = size.getHeight();
            } else {
                triangleWidth = 0;
                trianglHeight = 0;
            }

            // If no width/height are provided
            if (triangleWidth <= 0 && trianglHeight <= 0) {
                triangleWidth = trianglHeight = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    56,
                    mOA.getContext().getResources().getDisplayMetrics()));
            }
            // One size is 0 (no maintain aspect)
            else if (trianglHeight > 0) {
                if (triangleWidth <= 0) {
                    triangleWidth = trianglHeight;
                }
            } else {
                // This branch is reached only when the width is positive and the height is not, so
                // the height copies the width.
                trianglHeight = triangleWidth;
            }

            String baseIdentifier = model.getBottom() + "_" + model.getTop();
            if (model.getAltitudeString() != null) {
                baseIdentifier += "_" + model.getAltitudeString();
            }
            // Locale.ENGLISH keeps the formatted key the same whatever the device locale is.
            String uri = String.format(Locale.ENGLISH, LOCAL_IMAGE_URI_TEMPLATE, baseIdentifier);
            ObjectKey key = new ObjectKey(uri);

            return new LoadData<>(key, new BitmapCreator(
                mOA,
                model.getBottom(),
                model.getTop(),
                model.getAltitudeString(),
                triangleWidth,
                trianglHeight));
        }

    }

    /**
     * Holds everything needed to draw one icon. Its values are fixed at construction, so a fetcher
     * always draws the same bitmap.
     */
    public static class BitmapCreator implements DataFetcher<Bitmap> {

        private final OAX mOA;

        private final int mBottom;

        private final int mTop;

        private final int mWidth;

        private final int mHeight;

        private final String mAltitudeString;

        public BitmapCreator(OAX oa, int bottom, int top, String altitudeString, int width, int height) {
            mOA = oa;
            mBottom = bottom;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mAltitudeString = altitudeString;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            // The drawing runs inside an OAX block, and async delivers its return value to the
            // listener below, not to the thread that called loadData.
            mOA.util().block(new Block<Bitmap>() {
                @Override
                public Bitmap get() {
                    return AvalancheReportTriangleFactory.createTriangleViewBitmap(
                        mOA.getContext(), mWidth, mHeight, mBottom, mTop, mAltitudeString);
                }
            }).async(new ResultListener<Bitmap>() {
                @Override
                public void onResult(Bitmap result) {
                    // A null bitmap from the triangle factory is the only failure signal, and it
                    // is turned into onLoadFailed so Glide can finish the request.
                    if (result != null) {
                        callback.onDataReady(result);
                    } else {
                        callback.onLoadFailed(new Exception("Failed to create avalanche-icon bitmap"));
                    }
                }
            });
        }

        @Override
        public void cleanup() {
            // Do nothing
        }

        @Override
        public void cancel() {
            // Do nothing
        }

        @NonNull
        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide the data was produced on the device and not fetched over the
            // network.
            return DataSource.LOCAL;
        }

    }

}
