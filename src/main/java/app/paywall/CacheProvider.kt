/*
 * Keeps one process-wide ExoPlayer SimpleCache, capped at 100 MB, and builds data sources that
 * read media through it. getCache creates the cache lazily on its first call and returns that same
 * instance afterwards, so every CacheDataSourceFactory shares one store. Each data source from the
 * factory joins an HTTP upstream, a file reader for cached bytes and a cache sink, behind a
 * wrapper that changes only the flags of the spec passed to open.
 */
package app.paywall

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.io.IOException

object CacheProvider {

    /**
     * Set once by getCache and never reset, so the directory and size limit chosen on the first
     * call stay in effect for the life of the process.
     */
    private var cache: SimpleCache? = null
    private var evictor: LeastRecentlyUsedCacheEvictor? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null

    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (cache != null) {
            return cache as SimpleCache
        }

        // 100 MB
        val maxCacheSize = 100L * 1024L * 1024L
        // 100 × 1024 × 1024 = 104,857,600 bytes; once the cached content exceeds this, the evictor
        // removes the least recently used entries.
        evictor = LeastRecentlyUsedCacheEvictor(maxCacheSize)
        // The application context lets the long-lived database provider avoid holding on to the
        // calling activity.
        databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
        val cacheDirectory = File(context.externalCacheDir, "exoplayer")
        cacheDirectory.mkdirs()
        cache = SimpleCache(cacheDirectory, evictor as LeastRecentlyUsedCacheEvictor,
            databaseProvider as StandaloneDatabaseProvider)
        return cache as SimpleCache
    }

    /**
     * Provides cache-backed data sources.
     */
    class CacheDataSourceFactory(
        private val context: Context,
        private val maxCacheFragmentSize: Long, cacheListener: CacheDataSource.EventListener?
    ) : DataSource.Factory {

        private val upstreamFactory = DefaultHttpDataSource.Factory()

        override fun createDataSource(): DataSource {
            val upstreamDataSource = upstreamFactory.createDataSource()
            val dataSourceFactory = FileDataSource()
            // Upstream data written into the cache is split into files of at most
            // maxCacheFragmentSize bytes; sink and reader both use the shared cache from getCache.
            val cacheSinkFactory = CacheDataSink(getCache(context), maxCacheFragmentSize)
            val cacheDataSource = CacheDataSource(
                getCache(context),
                upstreamDataSource, dataSourceFactory, cacheSinkFactory, 3, null
            )
            return CacheDataSourceWrapper(cacheDataSource)
        }

        /**
         * Forwards every call to the wrapped CacheDataSource; open is the only method that alters
         * what it passes on.
         */
        private class CacheDataSourceWrapper(private val cacheDataSource: CacheDataSource
        ) : DataSource {

            @Throws(IOException::class)
            override fun read(target: ByteArray, offset: Int, max: Int): Int {
                return cacheDataSource.read(target, offset, max)
            }

            /**
             * The other flag bits are kept: flags = 6 opens with 4, flags = 3 with 1.
             */
            @Throws(IOException::class)
            override fun open(dataSpec: DataSpec): Long {
                // clear flag bit 2 of the requested data spec before opening it
                val modifiedSpec = dataSpec
                    .buildUpon()
                    .setFlags(dataSpec.flags and 2.inv())
                    .build()

                // buildUpon keeps every other field of the spec, so position, length and key reach
                // the cache unchanged; for example, flags 7 opens as 5, and flags lacking that bit
                // pass through as they are.
                return cacheDataSource.open(modifiedSpec)
            }

            override fun addTransferListener(transferListener: TransferListener) {
                cacheDataSource.addTransferListener(transferListener)
            }

            @Throws(IOException::class)
            override fun close() {
                cacheDataSource.close()
            }

            override fun getUri(): Uri? {
                return cacheDataSource.uri
            }
        }
    }
}
