package com.zendelix.sdk.api

import android.os.Looper
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.ManifestReader
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.api.search.SearchQuery
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** The request rules jobs rest on (caching policy, paging in blocks), against the replacement server on a spare port. */
@RunWith(RobolectricTestRunner::class)
class RequestRulesTest {

    companion object {
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            port = ServerSocket(0).use { it.localPort }
            apiserver.ApiServer.main(arrayOf("--port", port.toString(), "--data", "stubs/server/data"))
        }
    }

    /** What went over the HTTP client, in order. */
    private val sent = CopyOnWriteArrayList<Response>()

    private fun oax(): OAX {
        val context = RuntimeEnvironment.getApplication()
        val fromManifest = ManifestReader.getConfiguration(context)!!
        val inner = fromManifest.requestDelegate
        OA.setSharedConfiguration(
            fromManifest.newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:$port"))
                .requestDelegate(object : RequestDelegate {
                    override fun request(requestHandler: RequestHandler, request: okhttp3.Request, cachingOptions: CachingOptions): Response? {
                        val recording = RequestHandler { r, o -> requestHandler.request(r, o).also { sent += it } }
                        return inner?.request(recording, request, cachingOptions) ?: recording.request(request, cachingOptions)
                    }
                }).build()
        )
        return OAX(context)
    }

    /** UPDATE goes to the network with the cached copy's ETag and reports the 304; USE_CACHED_VALUE never leaves the cache. */
    @Test
    fun updateRevalidatesWithTheETagAndUseCachedValueStaysOffTheNetwork() {
        val oax = oax()
        oax.clearCache()
        val results = CopyOnWriteArrayList<CachingOptions.UpdateResult>()
        val update = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).updateCallback { result, _ -> results += result }.build()
        val cachedOnly = CachingOptions.builder().policy(CachingOptions.Policy.USE_CACHED_VALUE).build()

        val nothingCached = oax.contents().loadOoi("1002", cachedOnly).syncResult().exceptionOrNull()
        assertTrue(nothingCached.toString(), nothingCached is NoResultException)
        assertNull(sent.last().networkResponse)

        assertEquals("Valley cycle path", oax.contents().loadOoi("1002", update).sync()!!.title)
        assertEquals(200, sent.last().networkResponse!!.code)
        val etag = sent.last().header("ETag")!!

        assertEquals("Valley cycle path", oax.contents().loadOoi("1002", update).sync()!!.title)
        val revalidation = sent.last().networkResponse!!
        assertEquals(etag, revalidation.request.header("If-None-Match"))
        assertEquals(304, revalidation.code)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CachingOptions.UpdateResult.UPDATED, CachingOptions.UpdateResult.NOT_MODIFIED), results)

        assertEquals("Valley cycle path", oax.contents().loadOoi("1002", cachedOnly).sync()!!.title)
        assertNull(sent.last().networkResponse)
    }

    /** A search's pager hands out the hits page by page in the server's order, loading ids and objects in blocks. */
    @Test
    fun pagerLoadsThePagesInOrderWithOneBlockOfIdsAndOneOfData() {
        val oax = oax()
        // the valley's items: fewer than one block (the whole data holds more, e.g. the 60 benches elsewhere)
        val query = SearchQuery.builder().boundingBox(47.0, 10.0, 48.0, 12.0).build()
        val ids = oax.search().findIds(query).sync()!!.ids
        val pageSize = 3
        val blockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET)
        assertTrue(ids.toString(), ids.size in 2 * pageSize + 1..blockSize)
        sent.clear()

        val pager = oax.search().findOoiSnippets(query).pager(pageSize)
        val pages = mutableListOf<List<String?>>()
        while (pager.hasNext()) pages += pager.next()!!.sync()!!.map { it?.id }

        assertEquals(ids.chunked(pageSize), pages)
        assertEquals((ids.size + pageSize - 1) / pageSize, pager.pageCount)
        assertNull(pager.next())
        assertEquals(pages[pages.size - 2], pager.previous()!!.sync()!!.map { it?.id })

        // the first page fetched one block of ids and one block of snippets for all pages; the others came from the pager
        val idBlocks = sent.map { it.request.url }.filter { it.pathSegments.last() == "search" }
        assertEquals(listOf("0" to "$blockSize"), idBlocks.map { it.queryParameter("startIndex") to it.queryParameter("count") })
        val dataBlocks = sent.map { it.request.url }.filter { "contents" in it.pathSegments }
        assertEquals(listOf(ids.joinToString(",")), dataBlocks.map { it.pathSegments.last() })
    }
}
