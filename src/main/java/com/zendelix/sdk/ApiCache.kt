package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import util.SingletonHolder

/**
 * A simple cache implementation creating files on the device to store API
 * responses.
 */
internal class ApiCache private constructor(context: Context) {

    /**
     * Class to store the stream and additional metadata.
     */
    class Entry(val key: String, val stream: InputStream, val lastModified: Long)

    /**
     * The application context is kept because this instance is a process-wide singleton and would
     * otherwise hold on to whichever context created it.
     */
    private val context = context.applicationContext
    private val assetManager = context.assets

    /**
     * Builds the asset path for a key, e.g. "abc" gives "apicache/abc", the same relative layout
     * used under filesDir.
     */
    private fun createFilePath(cacheKey: String): String {
        return String.format(Locale.ENGLISH, "%s/%s", API_CACHE_BASE_DIR, cacheKey)
    }

    /**
     * Clear all data from the cache.
     */
    @Synchronized
    fun evictAll() {
        val apiCacheFolder = File(context.filesDir, API_CACHE_BASE_DIR)
        if (apiCacheFolder.exists()) {
            apiCacheFolder.deleteRecursively()
        }
    }

    /**
     * Retrieve the entry for a specific `cacheKey`.
     */
    @Synchronized
    operator fun get(cacheKey: String): Entry? {
        try {
            val filePath = File(File(context.filesDir, API_CACHE_BASE_DIR), cacheKey)
            // A missing, unreadable, empty or non-file entry is invalid: it is deleted and the
            // lookup falls through to the bundled assets.
            if (filePath.exists() && filePath.isFile && filePath.canRead() && filePath.length() != 0L) {
                val fileStream = FileInputStream(filePath)
                // The entry carries the clone, so the file stream can be closed before returning.
                val clone = StreamUtils.cloneStream(fileStream)
                fileStream.close()
                return Entry(cacheKey, clone, filePath.lastModified())
            } else {
                filePath.delete()
                throw IOException("Cache file was invalid, drop to AssetManager")
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        // Asset entries report lastModified 0, which callers treat as never fresh.
        try {
            // As a fallback, try to load the data from the build-in assets location.
            return Entry(
                key = cacheKey,
                stream = assetManager.open(createFilePath(cacheKey)),
                lastModified = 0L
            )
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only when neither a cache file nor an asset could be opened.
        return null
    }

    /**
     * Creates (or updates) the entry for a specific `cacheKey`. If creating the
     * directory chain fails, the entry will not be stored in the cache.
     */
    @Synchronized
    operator fun set(cacheKey: String, inputStream: InputStream): Boolean {
        val apiCacheFolder = File(context.filesDir, API_CACHE_BASE_DIR)
        // A new entry overwrites any earlier file for the same key. The caller's stream is closed
        // after the copy, whether it succeeds or fails.
        if (apiCacheFolder.exists() || apiCacheFolder.mkdirs()) {
            try {
                inputStream.use {
                    FileOutputStream(File(apiCacheFolder, cacheKey)).use { fileStream ->
                        StreamUtils.copyStream(inputStream, fileStream)
                        fileStream.flush()
                    }
                }
                return true
            } catch (ex: IOException) {
                ex.printStackTrace()
                File(apiCacheFolder, cacheKey).delete()
            }
        }
        return false
    }

    internal companion object : SingletonHolder<ApiCache, Context>(
        ::ApiCache
    ) {
        private const val API_CACHE_BASE_DIR = "apicache"
    }
}
