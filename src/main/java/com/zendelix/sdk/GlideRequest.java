package com.zendelix.sdk;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * A typed wrapper over Glide's {@link RequestBuilder} whose option methods return GlideRequest, so
 * calls chain as in the SDK's Glide API.
 */
public class GlideRequest<T> {

    private final RequestBuilder<T> mBuilder;

    GlideRequest(RequestBuilder<T> builder) {
        mBuilder = builder;
    }

    @NonNull
    public RequestBuilder<T> getBuilder() {
        return mBuilder;
    }

    @NonNull
    public GlideRequest<T> load(@Nullable Object model) {
        return new GlideRequest<>(mBuilder.load(model));
    }

    @NonNull
    public GlideRequest<T> apply(@NonNull BaseRequestOptions<?> options) {
        return new GlideRequest<>(mBuilder.apply(options));
    }

    @NonNull
    public GlideRequest<T> priority(@NonNull Priority priority) {
        return new GlideRequest<>(mBuilder.priority(priority));
    }

    @NonNull
    public GlideRequest<T> placeholder(@DrawableRes int resourceId) {
        return new GlideRequest<>(mBuilder.placeholder(resourceId));
    }

    @NonNull
    public GlideRequest<T> placeholder(@Nullable Drawable drawable) {
        return new GlideRequest<>(mBuilder.placeholder(drawable));
    }

    @NonNull
    public GlideRequest<T> error(@DrawableRes int resourceId) {
        return new GlideRequest<>(mBuilder.error(resourceId));
    }

    @NonNull
    public GlideRequest<T> error(@Nullable Drawable drawable) {
        return new GlideRequest<>(mBuilder.error(drawable));
    }

    @NonNull
    public GlideRequest<T> circleCrop() {
        return new GlideRequest<>(mBuilder.circleCrop());
    }

    @NonNull
    public GlideRequest<T> centerCrop() {
        return new GlideRequest<>(mBuilder.centerCrop());
    }

    @NonNull
    public GlideRequest<T> dontTransform() {
        return new GlideRequest<>(mBuilder.dontTransform());
    }

    @NonNull
    @SafeVarargs
    @SuppressWarnings("varargs")
    public final GlideRequest<T> transform(@NonNull Transformation<android.graphics.Bitmap>... transformations) {
        return new GlideRequest<>(mBuilder.transform(transformations));
    }

    @NonNull
    public GlideRequest<T> format(@NonNull DecodeFormat format) {
        return new GlideRequest<>(mBuilder.format(format));
    }

    @NonNull
    public GlideRequest<T> signature(@NonNull Key signature) {
        return new GlideRequest<>(mBuilder.signature(signature));
    }

    @NonNull
    public GlideRequest<T> override(int width, int height) {
        return new GlideRequest<>(mBuilder.override(width, height));
    }

    @NonNull
    public GlideRequest<T> override(int size) {
        return new GlideRequest<>(mBuilder.override(size));
    }

    @NonNull
    public GlideRequest<T> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return new GlideRequest<>(mBuilder.diskCacheStrategy(strategy));
    }

    @NonNull
    public GlideRequest<T> skipMemoryCache(boolean skip) {
        return new GlideRequest<>(mBuilder.skipMemoryCache(skip));
    }

    @NonNull
    public GlideRequest<T> transition(@NonNull TransitionOptions<?, ? super T> transitionOptions) {
        return new GlideRequest<>(mBuilder.transition(transitionOptions));
    }

    @NonNull
    public GlideRequest<T> thumbnail(@Nullable GlideRequest<T> thumbnail) {
        return new GlideRequest<>(mBuilder.thumbnail(thumbnail != null ? thumbnail.mBuilder : null));
    }

    @NonNull
    public GlideRequest<T> listener(@Nullable RequestListener<T> listener) {
        return new GlideRequest<>(mBuilder.listener(listener));
    }

    @NonNull
    public ViewTarget<ImageView, T> into(@NonNull ImageView view) {
        return mBuilder.into(view);
    }

    @NonNull
    public <Y extends Target<T>> Y into(@NonNull Y target) {
        return mBuilder.into(target);
    }

    @NonNull
    public FutureTarget<T> submit() {
        return mBuilder.submit();
    }

    @NonNull
    public FutureTarget<T> submit(int width, int height) {
        return mBuilder.submit(width, height);
    }
}
