/*
 * Glide calls registerComponents while it builds its instance. The method makes one OAX from the
 * context and hands its image, configuration and platform data parts to loader factories, so each
 * SDK image model class can be passed directly to Glide as a model. Four of the models load
 * through an InputStream, and two produce Bitmaps.
 */
package com.zendelix.sdk.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.api.socialshareimage.SocialShareImageApi;
import com.zendelix.sdk.api.staticmap.StaticMapApi;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.api.sync.AvalancheImageCreatorFactory;
import com.zendelix.sdk.api.sync.OAImageLoaderFactory;
import com.zendelix.sdk.api.sync.SocialShareImageLoaderFactory;
import com.zendelix.sdk.api.sync.StaticMapImageLoaderFactory;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;

import java.io.InputStream;

/**
 * Registers the loaders of the SDK's image models with Glide when Glide is built (found through
 * the class Glide's annotation processor generates for it).
 */
@GlideModule
public final class OAGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // This single OAX instance is shared by all the factories registered below.
        OAX oa = new OAX(context);
        // append places this loader after any already registered for the same model and data class
        // pair.
        registry.append(OAImage.class, InputStream.class, new OAImageLoaderFactory(oa.image()));
        registry.append(StaticMapImage.class, InputStream.class,
                new StaticMapImageLoaderFactory(context, new StaticMapApi(oa, oa.getConfiguration())));
        registry.append(SocialShareImage.class, InputStream.class,
                new SocialShareImageLoaderFactory(context, new SocialShareImageApi(oa, oa.getConfiguration())));
        registry.append(WaypointIconLoaderFactory.OAWaypointIcon.class, InputStream.class,
                new WaypointIconLoaderFactory(oa.platformData()));
        // These last two factories yield a Bitmap as their data, not a stream to be decoded.
        registry.append(AvalancheIconImage.class, Bitmap.class, new AvalancheImageCreatorFactory(context));
        // The same PluggableBitmapCreatorFactory instance is reused here, while the other
        // factories are created on each call.
        registry.append(PluggableBitmapData.class, Bitmap.class, PluggableBitmapCreatorFactory.INSTANCE);
    }
}
