package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.utils.LruMemoryCache
import kotlin.math.max
import kotlin.math.min

/**
 * Provides an abstraction to request paged content from the API. The complexity of
 * the number of requests and the relation of ids to content objects is abstracted away from the
 * requester.
 *
 * This is done by providing a dataProvider and a idProvider. The idProvider is used to load the ids
 * of a page, the dataProvider is used to resolve ids to content objects.
 *
 * Loaded content objects are kept in a memory cache, so elements that were already loaded
 * are not requested again.
 */
public class Pager<T : Identifiable> private constructor(
    private val dataProvider: DataProvider<T>,
    private val dataRequestBlockSize: Int,
    private val cache: LruMemoryCache<String, T>,
    private var currentPage: Int,
    private val idContainer: IdContainer
) {

    /**
     * Creates a [Pager] object.
     */
    public constructor(
        pageSize: Int,
        maxCount: Int?,
        idRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<*>
    ) : this(
        dataProvider = pagerDataProvider,
        dataRequestBlockSize = dataRequestBlockSize,
        cache = LruMemoryCache(min(dataRequestBlockSize * CACHE_FACTOR, pageSize * CACHE_FACTOR)),
        currentPage = -1,
        idContainer = IdContainer(
            pageSize,
            maxCount,
            max(
                idRequestBlockSize,
                dataRequestBlockSize
            ),
            pagerIdProvider
        )
    ) {
        println("Pager - PageCount = ${this.pageCount}")
    }

    /**
     * Creates a [Pager] object.
     */
    public constructor(
        pageSize: Int,
        maxCount: Int?,
        idRequestBlockSize: Int,
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<*>
    ) : this(
        pageSize = pageSize,
        maxCount = maxCount,
        idRequestBlockSize = idRequestBlockSize,
        dataRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        pagerDataProvider = pagerDataProvider,
        pagerIdProvider = pagerIdProvider
    )

    /**
     * Creates a [Pager] object.
     */
    public constructor(
        pageSize: Int,
        maxCount: Int?,
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<*>
    ) : this(
        pageSize = pageSize,
        maxCount = maxCount,
        idRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        dataRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        pagerDataProvider = pagerDataProvider,
        pagerIdProvider = pagerIdProvider
    )

    /**
     * Specifies if the pager does not know the total count of ids in advance.
     * A totalCount of -1 specifies a lazy loading approach.
     */
    private val isLazy: Boolean
        get() = this.idContainer.totalCount == -1

    /**
     * A lazy pager always reports a next page; its end shows up as an empty id result and isEmpty.
     */
    public fun hasNext(): Boolean = this.isLazy || this.currentPage + 1 < this.pageCount

    /**
     * False until page 1 or later has been loaded.
     */
    public fun hasPrevious(): Boolean = this.currentPage - 1 >= 0

    private var _isEmpty: Boolean = false
    public val isEmpty: Boolean get() = _isEmpty

    /**
     * Returns null instead of a request when no page is available.
     */
    public operator fun next(): BaseRequest<List<T?>>? = if (this.hasNext()) makePageRequest(true) else null

    public fun previous(): BaseRequest<List<T?>>? = if (this.hasPrevious()) makePageRequest(false) else null

    private fun makePageRequest(increment: Boolean): BaseRequest<List<T?>> {
        // currentPage starts at -1, so the first next() loads page 0.
        val pageIndex = if (increment) this.currentPage + 1 else this.currentPage - 1
        // Create idRequest and load it
        println("Pager - making request for page $pageIndex")
        val idRequest = this.idContainer.provideRequest(pageIndex)
        return idRequest.chain { pageIds ->
            // IdRequest finished but result was empty
            if (pageIds.isEmpty()) {
                println("Pager - id request for page finished with EMPTY result")
                // Reflects only the latest id request. currentPage is not advanced for an empty
                // page.
                this._isEmpty = true
                RequestFactory.createResultRequest(emptyList())
            } else {
                // IdRequest finished and a network response is available
                println("Pager - idRequest for page finished with ${pageIds.size} elements")
                this._isEmpty = false

                val (elements, dataRequest) = preparePageRequest(pageIndex, pageIds, increment)
                // currentPage moves only after the data request completes, so a failed request
                // leaves the position unchanged.
                dataRequest?.let {
                    println("Pager - Prepared request: waiting for async callback ...")
                    // DataRequest finished and a network response is available
                    it.transform { response ->
                        this@Pager.currentPage = pageIndex
                        // Null slots are filled in the order elements arrive in the response, not
                        // by matching each id to its slot. Positions match pageIds only when the
                        // data provider answers in request order.
                        replaceNulls(elements, pageIds, response)
                    }
                } ?: run {
                    // Page is filled completely from the cache
                    this.currentPage = pageIndex
                    RequestFactory.createResultRequest(elements.toList())
                }
            }
        }
    }

    /**
     * Prepares a request to get all elements of a new page.
     * If there are some elements missing from the cache, a request to load them is created.
     */
    private fun preparePageRequest(
        pageIndex: Int,
        pageIds: List<String>,
        increment: Boolean
    ): Pair<List<T?>, BaseRequest<List<T>>?> {
        // A local copy lets the lookahead loop move past the requested page without changing the
        // index the caller commits to currentPage.
        var pageIndex = pageIndex

        // Map elements of page using the cache
        val elements = pageIds.map {
            it to this.cache[it]
        }

        // -> Get missing ids and load them (1. Fill page completely -> 2. Fill dataRequestBlock)
        // Map not existing elements -> Create list of missing elements for the data request
        val missingPageIds: MutableList<String> = elements
            .map { if (it.second == null) it.first else null }
            .filterNotNull()
            .toMutableList()

        // Every slot is non-null here, so filterNotNull keeps the page size and order.
        if (missingPageIds.isEmpty()) {
            // Page is filled completely by the cache -> no request needed
            return elements
                .map { it.second }
                .filterNotNull()
                .toMutableList() to null
        } else {
            // Lookahead only runs on next(). In lazy mode pageCount is -1, so the loop condition
            // never holds and only the page's own missing ids are requested. Example: block size
            // 20, page size 10, 4 missing ids on page 2 gives 4 + 10 from page 3 + 6 from page 4 =
            // 20.
            println("Pager - loading ${missingPageIds.size} missing elements for page")
            // Missing elements are fewer than the dataRequestBlockSize ->
            // fill this block with ids of following pages if possible
            // Fill block until dataRequestBlock is filled completely, the last page is reached or no ids are available
            while (
                missingPageIds.size < this.dataRequestBlockSize &&
                increment &&
                ++pageIndex < this.pageCount
            ) {
                // A null result for a page stops the lookahead; the block is sent with what was
                // collected so far.
                val currentIds = this.idContainer.getPageIds(pageIndex)
                // No need to call further ids
                currentIds ?: break

                // Add new ids of current page
                for (id in currentIds) {
                    // Loop until the id block is filled
                    if (missingPageIds.size < this.dataRequestBlockSize) {
                        missingPageIds.add(id)
                    } else {
                        // Leaves the inner loop only; the outer condition then ends the lookahead
                        // because the block is full.
                        break
                    }
                }
            }
            println("Pager - filled ooi request block with ids from next pages -> new size is ${missingPageIds.size}")

            // Create request for dataResponse
            return elements.map { it.second }.toMutableList() to this.dataProvider.provideRequest(missingPageIds)
        }
    }

    /**
     * Returns a list of the response elements with the nulls replaced by the elements from the response
     */
    private fun replaceNulls(elements: List<T?>, pageIds: List<String>, newElements: List<T>): List<T?> {
        // Copy elements as mutable to replace nulls
        val mutableElements = elements.toMutableList()

        // Replace nulls with data from dataResponse
        for (element in newElements) {
            // Elements from the following pages that were added to fill the block are skipped here
            // but still cached below, so later pages can come from the cache.
            if (element.id in pageIds) {
                // Takes the first remaining null whatever id it stood for. Response elements
                // beyond the number of nulls are dropped from the page.
                val index = mutableElements.indexOfFirst { it == null }
                if (index != -1) {
                    mutableElements[index] = element
                }
            }
        }

        // Fill the cache with the values from the request (can be more than a single page)
        newElements.filterNotNull().forEach { this.cache.put(it.id, it) }
        return mutableElements.toList()
    }

    public val pageCount: Int
        get() = if (!this.isLazy) {
            val totalCount = this.idContainer.totalCount
            val pageSize = this.idContainer.pageSize
            println("Pager - getPageCount(): is not lazy -> totalCount=${totalCount}, mPageSize=${pageSize}")
            // Ceiling division: 25 ids with page size 10 gives 3 pages, 0 ids gives 0 pages. The
            // page size must not be zero.
            val remainder = totalCount % pageSize
            val fullPages = totalCount / pageSize
            if (remainder != 0) fullPages + 1 else fullPages
        } else {
            // Lazy loading -> The full page count is not known before next is called
            -1
        }

    public val totalCount: Int get() = this.idContainer.totalCount

    /**
     * The contextData access value of [SearchIdListAnswer]. The map holds all additional values
     * which are appended from the backend.
     */
    public val contextData: MutableMap<String, Any>
        get() = this.idContainer.contextData

    /**
     * The filter suggestions of [SearchIdListAnswer].
     * This value is queried from the [contextData] map and is only returned if made available by the backend.
     */
    public val filterSuggestions: List<FilterSuggestion>?
        get() = (this.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_FILTER_SUGGESTIONS] as? Array<FilterSuggestion>)?.toList()

    /**
     * The usedQuery from idList [contextData]
     */
    public val usedQuery: GetQuery?
        get() = this.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_USED_QUERY] as? GetQuery

    /**
     * Interface that returns a request that resolves a list of ids to content objects.
     */
    public fun interface DataProvider<T> {
        /**
         * The ids can include ids from pages after the requested one, so the result can be larger
         * than a page.
         */
        public fun provideRequest(ids: List<String>): BaseRequest<List<T>>
    }

    /**
     * A idProvider is a function that returns a [IdListResponse] request.
     */
    public fun interface IdProvider<T : IdListResponse> {
        /**
         * Provides a Request
         *
         * @param count The number of ids to request
         * @param startIndex The index from which on ids are needed
         */
        public fun provideRequest(count: Int, startIndex: Int): BaseRequest<T>
    }

    public fun interface Converter<T, V> {
        /**
         * Converts [element] into an object of type [V], or returns null if it cannot be converted.
         */
        public fun convert(element: T): V?
    }

    public companion object {
        /**
         * Creates a new pager object from an existing one, converting its contents with [converter].
         * Elements that cannot be converted are dropped.
         */
        @JvmStatic
        public fun <V : Identifiable, T : Identifiable> copy(
            other: Pager<V>,
            converter: Converter<V, T>
        ): Pager<T> {
            val pagerDataProvider = object : DataProvider<T> {
                override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
                    val request = other.dataProvider.provideRequest(ids)
                    return object : TransformRequest<List<V>, List<T>>(request) {
                        // Unconvertible elements are dropped, so the response can be shorter than
                        // the id list and leave nulls on the page.
                        override fun to(result: List<V>): List<T> = result.mapNotNull { converter.convert(it) }
                    }
                }
            }
            val pagerCache = LruMemoryCache<String, T>(other.cache.maxSize())
            // Elements that fail conversion are not cached and are requested again when their page
            // is loaded.
            for ((id, element) in other.cache.snapshot()) {
                if (element != null) {
                    val converted = converter.convert(element)
                    if (converted != null) {
                        pagerCache.put(id, converted)
                    }
                }
            }

            // The copy shares the idContainer with the source, so loaded ids and counts are
            // shared; the cache is separate.
            return Pager(
                dataProvider = pagerDataProvider,
                dataRequestBlockSize = other.dataRequestBlockSize,
                cache = pagerCache,
                currentPage = other.currentPage,
                idContainer = other.idContainer
            )
        }

        /**
         * Creates a new pager object from an existing one. The cached elements are copied
         * into a new cache and the current page is taken over.
         * See the copy overload with a [Converter] for converting the pager contents.
         */
        @JvmStatic
        public fun <T : Identifiable> copy(other: Pager<out T>): Pager<T> {
            val pagerCache = LruMemoryCache<String, T>(other.cache.maxSize())
            for ((id, element) in other.cache.snapshot()) {
                pagerCache.put(id, element)
            }
            // Shares the idContainer with the source pager; only the cache is copied.
            return Pager(
                dataProvider = DataProvider { other.dataProvider.provideRequest(it).transform { it } },
                dataRequestBlockSize = other.dataRequestBlockSize,
                cache = pagerCache,
                currentPage = other.currentPage,
                idContainer = other.idContainer
            )
        }

        /**
         * Creates a pager [IdProvider] that returns the given ids for
         * every pager request.
         */
        @JvmStatic
        public fun createIdProvider(idList: List<String>): IdProvider<IdListResponse.Simple> {
            // count and startIndex are ignored, so every id request returns the whole list.
            return IdProvider { _, _ ->
                val response: IdListResponse.Simple = IdListResponse.Simple.create(idList)
                RequestFactory.createResultRequest(response)
            }
        }

        /**
         * Convenience function that creates an [IdProvider] which maps the result of [idRequest]
         * to an [IdListResponse.Simple].
         */
        @JvmStatic
        public fun createIdProvider(idRequest: BaseRequest<List<String>>): IdProvider<IdListResponse.Simple> {
            // The same idRequest object is handed out for every page request.
            return IdProvider { _, _ ->
                idRequest.transform { idList ->
                    IdListResponse.Simple.create(idList)
                }
            }
        }

        /**
         * The cache holds this many times the smaller of data block size and page size. For
         * example, page size 10 and block size 20 give 50 entries.
         */
        private const val CACHE_FACTOR: Int = 5
    }
}
