package com.zendelix.sdk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;

/**
 * A typed wrapper over Glide's {@link RequestManager} that starts {@link GlideRequest}s; got from
 * {@link OAGlide#with}.
 */
public class GlideRequests {

    private final RequestManager mRequestManager;

    GlideRequests(RequestManager requestManager) {
        mRequestManager = requestManager;
    }

    @NonNull
    public RequestManager getRequestManager() {
        return mRequestManager;
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return new GlideRequest<>(mRequestManager.load(model));
    }

    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return new GlideRequest<>(mRequestManager.asDrawable());
    }

    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        return new GlideRequest<>(mRequestManager.asBitmap());
    }

    @NonNull
    public GlideRequest<File> download(@Nullable Object model) {
        return new GlideRequest<>(mRequestManager.download(model));
    }

    public void clear(@NonNull View view) {
        mRequestManager.clear(view);
    }

    public void clear(@Nullable Target<?> target) {
        mRequestManager.clear(target);
    }
}
