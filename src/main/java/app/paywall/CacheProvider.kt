package app.paywall

import android.content.Context
import android.net.Uri
import e7.c_2
import r8.d0_2
import r8.o_2
import r8.p0_2
import r8.s_2
import r8.x_2
import java.io.File
import java.io.IOException

object CacheProvider {

    private var cache: s8.r_2? = null
    private var evictor: s8.p_2? = null
    private var databaseProvider: c_2? = null

    /**
     * Creates the cache on the first call and returns that same instance afterwards. The context
     * passed to later calls is ignored.
     */
    fun getCache(context: Context): s8.r_2 {
        if (cache != null) {
            return cache as s8.r_2
        }

        // 100 MB
        val maxCacheSize = 100L * 1024L * 1024L
        // The evictor is given 104,857,600 bytes (100 × 1024 × 1024).
        evictor = s8.p_2(maxCacheSize)
        // The application context is stored, so the long-lived object does not hold an activity.
        databaseProvider = c_2(context.applicationContext)
        // The cache uses its own "exoplayer" folder under the external cache directory.
        val cacheDirectory = File(context.externalCacheDir, "exoplayer")
        cacheDirectory.mkdirs()
        cache = s8.r_2(cacheDirectory, evictor as s8.p_2,
            databaseProvider as c_2)
        return cache as s8.r_2
    }

    /**
     * Provides cache-backed data sources.
     */
    class CacheDataSourceFactory(
        private val context: Context,
        private val maxCacheFragmentSize: Long, cacheListener: s8.c_2.b_2?
    ) : o_2.a_2 {

        private val upstreamFactory = x_2.b_2()

        override fun a(): o_2 {
            val upstreamDataSource = upstreamFactory.a()
            val dataSourceFactory = d0_2()
            // The sink factory and the data source both receive the single instance from getCache.
            val cacheSinkFactory = s8.b_2(getCache(context), maxCacheFragmentSize)
            val cacheDataSource = s8.c_2(
                getCache(context),
                upstreamDataSource, dataSourceFactory, cacheSinkFactory, 3, null
            )
            return CacheDataSourceWrapper(cacheDataSource)
        }

        /**
         * Passes every call through unchanged, except opening, which rewrites the requested spec
         * first.
         */
        private class CacheDataSourceWrapper(private val cacheDataSource: s8.c_2
        ) : o_2 {

            @Throws(IOException::class)
            override fun c(target: ByteArray, offset: Int, max: Int): Int {
                return cacheDataSource.c(target, offset, max)
            }

            /**
             * The other flag bits are kept: j = 6 opens with 4, j = 3 with 1.
             */
            @Throws(IOException::class)
            override fun a(dataSpec: s_2): Long {
                // clear flag bit 2 of the requested data spec before opening it
                val modifiedSpec = dataSpec
                    .a()
                    .b(dataSpec.j and 2.inv())
                    .a()

                return cacheDataSource.a(modifiedSpec)
            }

            override fun i(transferListener: p0_2) {
                cacheDataSource.i(transferListener)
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
