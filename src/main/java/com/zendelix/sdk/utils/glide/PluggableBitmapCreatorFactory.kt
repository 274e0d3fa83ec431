/*
 * Lets an outside bitmap source serve Glide requests for PluggableBitmapData models. build() hands
 * the loader currently stored in pluggableBitmapLoader to a PluggableImageCreator. That creator
 * accepts a model only when the loader says it can, and turns each request into a BitmapCreator.
 * The BitmapCreator calls the loader and passes its result back to Glide. teardown() cancels that
 * same shared loader.
 */
package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoader.LoadData
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.ResultListener

import java.util.Locale

object PluggableBitmapCreatorFactory : ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    interface PluggableBitmapLoader {
        fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean
        fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap?>)
        fun cancel()
    }

    /**
     * build() reads this field and each PluggableImageCreator keeps the value it got, so assign
     * the loader before Glide builds the model loader; later assignments do not reach creators
     * already built.
     */
    var pluggableBitmapLoader: PluggableBitmapLoader? = null

    class PluggableImageCreator constructor(private val pluggableBitmapLoader: PluggableBitmapLoader?) :
        ModelLoader<PluggableBitmapData, Bitmap> {

        override fun handles(pluggableBitmapData: PluggableBitmapData): Boolean {
            // With no loader, or one that declines the model, this returns false, so Glide does
            // not route the model through this loader.
            return pluggableBitmapLoader != null && pluggableBitmapLoader.canLoad(pluggableBitmapData)
        }

        override fun buildLoadData(
            pluggableBitmapData: PluggableBitmapData,
            width: Int,
            height: Int,
            options: Options
        ): LoadData<Bitmap> {
            // The key is the uri with "#pluggable" appended, so "img/a.png" becomes
            // "img/a.png#pluggable"; a null uri formats through %s as "null#pluggable".
            return LoadData(
                ObjectKey(String.format(Locale.ENGLISH, PLUGGABLE_IMAGE_URI_TEMPLATE, pluggableBitmapData.uri)),
                BitmapCreator(pluggableBitmapLoader, pluggableBitmapData, width, height)
            )
        }

        companion object {
            private const val PLUGGABLE_IMAGE_URI_TEMPLATE = "%s#pluggable"
        }
    }

    class BitmapCreator constructor(
        private val pluggableBitmapLoader: PluggableBitmapLoader?,
        private val pluggableBitmapData: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // A missing loader is reported through the callback as a failure rather than thrown.
            if (pluggableBitmapLoader == null) {
                callback.onLoadFailed(Exception("Failed to load bitmap: pluggableImageLoader is null"))
                return
            }
            // The listener maps a non-null bitmap to onDataReady and a null result to
            // onLoadFailed, whose message carries the model's uri.
            pluggableBitmapLoader.load(pluggableBitmapData, width, height) { bitmap ->
                bitmap?.let {
                    callback.onDataReady(bitmap)
                } ?: run {
                    callback.onLoadFailed(Exception("Failed to load bitmap for ${pluggableBitmapData.uri}"))
                }
            }
        }

        override fun cleanup() {}

        /**
         * A cancel from Glide is not forwarded to the loader; only the factory's teardown() calls
         * the loader's cancel().
         */
        override fun cancel() {}

        override fun getDataClass(): Class<Bitmap> {
            return Bitmap::class.java
        }

        override fun getDataSource(): DataSource {
            // Every bitmap from the loader is reported to Glide as coming from a local source.
            return DataSource.LOCAL
        }
    }

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> {
        return PluggableImageCreator(pluggableBitmapLoader)
    }

    /**
     * This single loader is shared by every creator built from this factory, so the cancel applies
     * to all of them.
     */
    override fun teardown() {
        pluggableBitmapLoader?.cancel()
    }
}
