/*
 * Builds Glide requests and bitmap effects for gallery images. The four snippet loaders each
 * resolve an image id and an object id from a snippet. They then load either a sized image or,
 * when there is no image id, a static map of the object, and their one-argument forms first look
 * up the display primary image and its alpha flag. Static helpers blur and overlay bitmaps with
 * RenderScript and Canvas, and computeImageSize derives a screen-fitted size. The nested Glide
 * transformations ring a circular crop, pad portrait targets with a blurred backdrop built from
 * blur, overlay and getDefaultImageSize, or blur outright.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import app.extensions.OoiUtilsKt;

import formatting.TextFormatter;

import java.security.MessageDigest;

import display.DensityUtils;

/**
 * Every method is static; the only state is the fields each nested transformation fixes in its
 * constructor.
 */
public class ImageHelper {

    /**
     * Scales the input to 40% before blurring, so the radius of 15 spreads over a larger share of
     * the picture and less work is done; a 1000x500 input comes back as a 400x200 blurred bitmap,
     * not at its original size. Each call creates its own RenderScript context and destroys it
     * with its allocations and script before returning.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        Bitmap out = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * 0.4f), Math.round(bitmap.getHeight() * 0.4f), false);
        Bitmap output = Bitmap.createBitmap(out);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, out);
        Allocation tmpOut = Allocation.createFromBitmap(rs, output);
        theIntrinsic.setRadius(15f);
        theIntrinsic.setInput(tmpIn);
        // forEach writes the blurred pixels into the output allocation; copyTo then moves them
        // back into the Java bitmap, which would otherwise keep the unblurred copy.
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(output);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return output;
    }

    /**
     * The result takes the bottom bitmap's size and config. The top bitmap is centred horizontally
     * and aligned to the top edge, and anything outside the result is clipped; with a 300-wide
     * bottom and a 200-wide top, the top starts at x = 150 - 100 = 50.
     */
    public static Bitmap overlayBitmap(Bitmap bottom, Bitmap top) {
        Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), bottom.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bottom, new Matrix(), null);
        canvas.drawBitmap(top, ((float)canvas.getWidth())/2f - ((float)top.getWidth())/2f, 0f, null);
        return result;
    }


    /**
     * Altitude is optional: when it is null, no altitude text is passed to the icon builder;
     * otherwise it is formatted with the context's altitude formatter. The level becomes the
     * icon's bottom part and dangerSpotsLevel its top part.
     */
    public static GlideRequest<Drawable> avalancheIconRequest(final Context context, final GlideRequests glide, final int level, final int dangerSpotsLevel, final Integer altitude) {
        String altitudeString = null;
        if (altitude != null) {
            altitudeString = TextFormatter.from(context).altitudeFormatter().format(altitude.intValue()).toString();
        }
        return glide
                .load(AvalancheIconImage.builder()
                        .bottom(level)
                        .top(dangerSpotsLevel)
                        .altitudeString(altitudeString)
                        .build())
                .priority(Priority.NORMAL);
    }

    /**
     * Plain alias of blurBitmap, used by KeepPortraitTransformation.
     */
    public static Bitmap blur(final Context context, Bitmap bitmap) {
        return ImageHelper.blurBitmap(context, bitmap);
    }

    public static Bitmap overlay(final Bitmap bottom, final Bitmap top) {
        return ImageHelper.overlayBitmap(bottom, top);
    }

    /**
     * Uses a 16:9 ratio; KeepPortraitTransformation derives its aspect ratio from this result.
     */
    public static int[] getDefaultImageSize(Context context) {
        return computeImageSize(context, 16f / 9f);
    }

    /**
     * Returns {width, height}. The width is the screen's shorter side, and the height is that
     * width divided by the ratio, capped at half the screen height. Portrait 1080x1920 at 16/9
     * gives round(607.5) = 608, under the cap of 960, so {1080, 608}; landscape 1920x1080 gives
     * width 1080 and min(608, 540), so {1080, 540}. A ratio of 0 makes the division infinite, so
     * the half-height cap wins.
     */
    public static int[] computeImageSize(Context context, float ratio) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        if (width > height) {
            width = height;
        }
        int halfHeight = Math.round(0.5f * (float) height);
        int widthByRatio = Math.round((float) width / ratio);
        return new int[]{width, Math.min(widthByRatio, halfHeight)};
    }

    /**
     * Resolves the primary image and its alpha flag from the snippet, then defers to
     * loadSnippetIconWith.
     */
    public static GlideRequest<Drawable> loadSnippetIcon(final GlideRequests glide, final OoiSnippet ooiSnippet) {
        return ImageHelper.loadSnippetIconWith(glide, ooiSnippet, OoiUtilsKt.findDisplayPrimaryImage(ooiSnippet), OoiUtilsKt.hasAlphaPrimaryImage(ooiSnippet));
    }

    /**
     * An explicit primaryImage wins over the snippet's own primary image. The request is keyed by
     * image id when there is one; otherwise it is keyed by a static map of the object.
     */
    public static GlideRequest<Drawable> loadSnippetIconWith(final GlideRequests glide, final OoiSnippet ooiSnippet, final IdObject primaryImage, final boolean hasAlpha) {
        final IdObject image = primaryImage != null ? primaryImage : ooiSnippet.getPrimaryImage();
        String ooiId = ooiSnippet.getId();
        if (ooiSnippet.getType() == OoiType.COMMENT) {
            // Load the static map for the parent OOI
            ooiId = ((CommentSnippet) ooiSnippet).getFor().getId();
        }

        String imageId = image != null ? image.getId() : null;
        // For an IMAGE snippet, the snippet itself is the image, so its own id replaces any
        // primary image id.
        if (ooiSnippet.getType() == OoiType.IMAGE) {
            imageId = ooiId;
        }

        String changedAt = null;
        // Meta and timestamp may be absent, in which case changedAt stays null and no signature is
        // added.
        if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
            changedAt = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
        }

        // Without an image id, a static map image is used instead
        GlideRequest<Drawable> signature = glide
                .load(imageId != null ? OAImage.builder(imageId).icon().alpha(hasAlpha).build() : StaticMapImage.builder(ooiId).smallSquare().build())
                .priority(Priority.LOW)
                .transition(DrawableTransitionOptions.withCrossFade());
        // Transparent images decode as ARGB_8888 so their alpha channel is kept rather than
        // dropped by a lower-bit format.
        if (hasAlpha) {
            signature = signature.format(DecodeFormat.PREFER_ARGB_8888);
        }
        // The change time is added to the cache key only for static maps, so an object edited on
        // the client gets a fresh map instead of a cached one. Image requests keep Glide's default
        // key.
        if (changedAt != null && imageId == null) {
            signature = signature.signature(new ObjectKey(changedAt));
        }
        return signature;
    }

    /**
     * Same lookup as loadSnippetIcon, for the largest size variant.
     */
    public static GlideRequest<Drawable> loadSnippetMax(final GlideRequests glide, final OoiSnippet ooiSnippet) {
        return ImageHelper.loadSnippetMaxWith(glide, ooiSnippet, OoiUtilsKt.findDisplayPrimaryImage(ooiSnippet), OoiUtilsKt.hasAlphaPrimaryImage(ooiSnippet));
    }

    /**
     * Resolves ids and the change signature exactly like loadSnippetIconWith; only the size
     * variants and request options differ.
     */
    public static GlideRequest<Drawable> loadSnippetMaxWith(final GlideRequests glide, final OoiSnippet ooiSnippet, final IdObject primaryImage, final boolean hasAlpha) {
        final IdObject image = primaryImage != null ? primaryImage : ooiSnippet.getPrimaryImage();
        String ooiId = ooiSnippet.getId();
        if (ooiSnippet.getType() == OoiType.COMMENT) {
            // Load the static map for the parent OOI
            ooiId = ((CommentSnippet) ooiSnippet).getFor().getId();
        }

        String imageId = image != null ? image.getId() : null;
        if (ooiSnippet.getType() == OoiType.IMAGE) {
            imageId = ooiId;
        }

        String changedAt = null;
        if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
            changedAt = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
        }

        // The full-size image shows its icon-sized variant as a thumbnail while loading; static
        // maps get no thumbnail. dontTransform leaves the decoded image unscaled, and there is no
        // cross-fade here.
        GlideRequest<Drawable> signature = glide
                .load(imageId != null ? OAImage.builder(imageId).max().alpha(hasAlpha).build() : StaticMapImage.builder(ooiId).max().build())
                .thumbnail(imageId != null ? glide.load(OAImage.builder(imageId).icon().alpha(hasAlpha).build()) : null)
                .priority(Priority.LOW)
                .dontTransform();
        if (hasAlpha) {
            signature = signature.format(DecodeFormat.PREFER_ARGB_8888);
        }
        if (changedAt != null && imageId == null) {
            signature = signature.signature(new ObjectKey(changedAt));
        }
        return signature;
    }

    public static GlideRequest<Drawable> loadSnippetMediumSquare(final GlideRequests glide, final OoiSnippet ooiSnippet) {
        return ImageHelper.loadSnippetMediumSquareWith(glide, ooiSnippet, OoiUtilsKt.findDisplayPrimaryImage(ooiSnippet), OoiUtilsKt.hasAlphaPrimaryImage(ooiSnippet));
    }

    /**
     * Same steps as loadSnippetIconWith, using the medium square variant of both the image and the
     * static map.
     */
    public static GlideRequest<Drawable> loadSnippetMediumSquareWith(final GlideRequests glide, final OoiSnippet ooiSnippet, final IdObject primaryImage, final boolean hasAlpha) {
        final IdObject image = primaryImage != null ? primaryImage : ooiSnippet.getPrimaryImage();
        String ooiId = ooiSnippet.getId();
        if (ooiSnippet.getType() == OoiType.COMMENT) {
            // Load the static map for the parent OOI
            ooiId = ((CommentSnippet) ooiSnippet).getFor().getId();
        }

        String imageId = image != null ? image.getId() : null;
        if (ooiSnippet.getType() == OoiType.IMAGE) {
            imageId = ooiId;
        }

        String changedAt = null;
        if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
            changedAt = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
        }

        GlideRequest<Drawable> signature = glide
                .load(imageId != null ? OAImage.builder(imageId).mediumSquare().alpha(hasAlpha).build() : StaticMapImage.builder(ooiId).mediumSquare().build())
                .priority(Priority.LOW)
                .transition(DrawableTransitionOptions.withCrossFade());
        if (hasAlpha) {
            signature = signature.format(DecodeFormat.PREFER_ARGB_8888);
        }
        if (changedAt != null && imageId == null) {
            signature = signature.signature(new ObjectKey(changedAt));
        }
        return signature;
    }

    public static GlideRequest<Drawable> loadSnippetSmallSquare(final GlideRequests glide, final OoiSnippet ooiSnippet) {
        return ImageHelper.loadSnippetSmallSquareWith(glide, ooiSnippet, OoiUtilsKt.findDisplayPrimaryImage(ooiSnippet), OoiUtilsKt.hasAlphaPrimaryImage(ooiSnippet));
    }

    /**
     * Same steps as loadSnippetIconWith, using the small square variant of the image; the
     * static-map fallback is the same small square as the icon.
     */
    public static GlideRequest<Drawable> loadSnippetSmallSquareWith(final GlideRequests glide, final OoiSnippet ooiSnippet, final IdObject primaryImage, final boolean hasAlpha) {
        final IdObject image = primaryImage != null ? primaryImage : ooiSnippet.getPrimaryImage();
        String ooiId = ooiSnippet.getId();
        if (ooiSnippet.getType() == OoiType.COMMENT) {
            // Load the static map for the parent OOI
            ooiId = ((CommentSnippet) ooiSnippet).getFor().getId();
        }

        String imageId = image != null ? image.getId() : null;
        if (ooiSnippet.getType() == OoiType.IMAGE) {
            imageId = ooiId;
        }

        String changedAt = null;
        if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
            changedAt = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
        }

        GlideRequest<Drawable> signature = glide
                .load(imageId != null ? OAImage.builder(imageId).smallSquare().alpha(hasAlpha).build() : StaticMapImage.builder(ooiId).smallSquare().build())
                .priority(Priority.LOW)
                .transition(DrawableTransitionOptions.withCrossFade());
        if (hasAlpha) {
            signature = signature.format(DecodeFormat.PREFER_ARGB_8888);
        }
        if (changedAt != null && imageId == null) {
            signature = signature.signature(new ObjectKey(changedAt));
        }
        return signature;
    }

    /**
     * Draws the bitmap inside a circle of the given size, surrounded by a white ring.
     */
    public static class BorderTransformation extends BitmapTransformation {
        /**
         * Ring width in pixels, converted from 5dp, so the ring keeps the same physical width
         * across screen densities.
         */
        public final int borderSize;
        public final int size;

        public BorderTransformation(Context context, int size) {
            this.size = size;
            borderSize = DensityUtils.dpToPx(context, 5f);
        }

        @Override
        public void updateDiskCacheKey(final MessageDigest messageDigest) {
            // The key carries size but not borderSize, so two instances with the same size share
            // cached results.
            messageDigest.update(("border_transformation" + size).getBytes());
        }

        @Override
        public Bitmap transform(final BitmapPool pool, Bitmap toTransform, final int outWidth, final int outHeight) {
            // Rescales so the shorter side equals size: 400x200 with size 100 gives scale 2, hence
            // 200x100. The longer side overflows and is later cut off by the circle mask.
            if ((toTransform.getWidth() != size) || (toTransform.getHeight() != size)) {
                final float scale = (float) Math.min(toTransform.getWidth(), toTransform.getHeight()) / (float) size;
                toTransform = Bitmap.createScaledBitmap(toTransform, (int) ((float) toTransform.getWidth() / scale), (int) ((float) toTransform.getHeight() / scale), false);
            }
            final Bitmap in = toTransform;
            // The canvas is padded on every side by the ring width, so the ring fits outside the
            // picture circle.
            final Bitmap out = Bitmap.createBitmap(size + 2 * borderSize, size + 2 * borderSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(out);
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            // This white disc of diameter size is the mask; with SRC_IN set next, the picture is
            // kept only where the disc was drawn, and the corners stay transparent.
            canvas.drawCircle((out.getWidth()) / 2f, (out.getHeight()) / 2f,
                    size / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Centres the possibly non-square picture on the canvas so the circle crops its
            // middle.
            final int left = (out.getWidth() - in.getWidth()) / 2;
            final int top = (out.getHeight() - in.getHeight()) / 2;
            canvas.drawBitmap(in, null, new Rect(left,
                    top,
                    in.getWidth() + left,
                    in.getHeight() + top), paint);
            // A stroke is centred on its path, so a radius of size/2 + borderSize/2 makes the ring
            // run from the picture edge to the canvas edge. With size 100 and border 15, the
            // canvas is 130 and the ring spans radius 50 to 65.
            final Paint stroke = new Paint();
            stroke.setStrokeWidth(borderSize);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(Color.WHITE);
            canvas.drawCircle((out.getWidth()) / 2f,
                    (out.getHeight()) / 2f,
                    size / 2f + borderSize / 2f,
                    stroke);
            return out;
        }
    }

    /**
     * KeepPortraitTransformation: for portrait targets, widens the image to the default image ratio
     * and draws it over a blurred copy of itself.
     */
    public static class KeepPortraitTransformation extends BitmapTransformation {
        public static final byte[] cacheKey = "com.zendelix.showcase.content.images.KeepPortraitTransformation".getBytes(Key.CHARSET);
        /**
         * Width over height of the default image size; with a 1080x1920 screen, this is 1080/608,
         * about 1.78.
         */
        public final float aspectRatio;
        public final Context appContext;

        public KeepPortraitTransformation(Context context) {
            appContext = context.getApplicationContext();
            int[] defaultImageSize = ImageHelper.getDefaultImageSize(context);
            // If both default dimensions are 0, the float division gives NaN, and transform then
            // returns the input unchanged.
            aspectRatio = (float) defaultImageSize[0] / defaultImageSize[1];
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(cacheKey);
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            if (Float.isNaN(aspectRatio)) {
                return toTransform;
            }
            // Only targets taller than they are wide are widened; other targets get the input as
            // it is.
            if (outHeight > outWidth) {
                // The output is wider than outWidth: an 800-high target at about 1.78 becomes 1421
                // wide. The whole image is fitted inside that box over a centre-cropped blurred
                // copy, then overlay centres it horizontally at the top.
                int newWidth = Math.round(outHeight * aspectRatio);
                Bitmap cropped = TransformationUtils.fitCenter(pool, toTransform, newWidth, outHeight);
                Bitmap background = TransformationUtils.centerCrop(pool, ImageHelper.blur(appContext, toTransform), newWidth, outHeight);
                return ImageHelper.overlay(background, cropped);
            }
            return toTransform;
        }

        @Override
        public boolean equals(Object obj) {
            // Every instance is equal to every other and shares a fixed hash, matching the fixed
            // disk cache key, so Glide treats them as one transformation.
            return obj instanceof KeepPortraitTransformation;
        }

        @Override
        public int hashCode() {
            return 2007368642;
        }
    }

    public static class BlurTransformation extends BitmapTransformation {
        public final Context appContext;

        public BlurTransformation(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // A constant key: all BlurTransformation outputs of the same source share one cache
            // entry.
            messageDigest.update("blur_transformation".getBytes());
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // A mutable ARGB_8888 copy gives the blur the four 8-bit channels it works on and a
            // buffer to write back into, leaving toTransform itself untouched.
            Bitmap output = toTransform.copy(Bitmap.Config.ARGB_8888, true);
            // Each call makes and destroys its own context, as blurBitmap does; the transformation
            // has no end of life where a shared one could be destroyed.
            RenderScript renderScript = RenderScript.create(appContext);
            Allocation inputAlloc = Allocation.createFromBitmap(renderScript, output, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
            // The output allocation has the same type as the input, so the result matches the
            // source dimensions; unlike blurBitmap, nothing is downscaled.
            Allocation outputAlloc = Allocation.createTyped(renderScript, inputAlloc.getType());
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            theIntrinsic.setInput(inputAlloc);
            // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur
            // a single pass gives.
            theIntrinsic.setRadius(25f);
            theIntrinsic.forEach(outputAlloc);
            outputAlloc.copyTo(output);
            inputAlloc.destroy();
            outputAlloc.destroy();
            theIntrinsic.destroy();
            renderScript.destroy();
            return output;
        }
    }
}
