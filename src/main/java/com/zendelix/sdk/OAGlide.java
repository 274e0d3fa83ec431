/*
 * Static entry points that hand out Glide's singleton or a lifecycle-bound request manager. Each
 * with overload passes its argument straight to the matching Glide.with overload and wraps the
 * result in a new GlideRequests.
 */
package com.zendelix.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The SDK's entry to Glide: {@link GlideRequests} bound to the lifecycle of the given context,
 * fragment or view.
 */
public final class OAGlide {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private OAGlide() {
    }

    @NonNull
    public static Glide get(@NonNull Context context) {
        return Glide.get(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // Each call builds a new wrapper, while the request manager inside it comes from Glide and
        // follows the lifecycle Glide derives from the argument.
        return new GlideRequests(Glide.with(context));
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return new GlideRequests(Glide.with(activity));
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return new GlideRequests(Glide.with(activity));
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        return new GlideRequests(Glide.with(fragment));
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return new GlideRequests(Glide.with(view));
    }
}
