package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import app.overlay.PagerData
import app.snippet.Logger2
import collections.CollectionUtils2
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager
import kotlin.math.max

/**
 * Abstract `LiveData` class that queries and keeps a paged list of results.
 */
abstract class PagedLiveData<T : Identifiable>(
    application: Application,
    private val pageSize: Int,
    private val shufflePageData: Boolean,
    private val forceRefreshOnInitialLoad: Boolean,
    intentFilters: Array<IntentFilter>?
) : CachedLiveData<PagerData<T>?>(application, intentFilters) {

    private var pager: Pager<T>? = null
    private var pageIndex = 0

    /**
     * The currently executing query, canceled when the pager gets reset.
     */
    private var currentRequest: BaseRequest<List<T?>>? = null

    private var allElements: MutableList<T> = ArrayList()

    /**
     * Requests that were canceled. They're still waiting for their result, but their result is
     * ignored.
     */
    private var pendingRequests: MutableList<BaseRequest<List<T?>>> = ArrayList()

    /** Counts the pagers asked for; only the last one asked for is taken. */
    private var pagerGeneration = 0

    abstract fun createPager(oax: OAX, pageSize: Int, forceRefresh: Boolean, listener: (pager: Pager<T>?) -> Unit)

    override fun load() {
        // A refresh is forced only while no value has been set yet, so later loads never force it.
        initPager(value == null && forceRefreshOnInitialLoad)
    }

    override fun onBroadcast(intent: Intent) {
        // Reload without forcing a refresh, recovering the previously loaded number of elements
        initPager(false, true)
    }

    override fun onRefresh() {
        initPager(/* forceRefresh: */true)
    }

    fun queryNextPage() {
        Logger2.log("PagerLiveData", "pagerLiveData queryNextPage() pager is null?" + (pager == null))
        when (val currentPager = pager) {
            null -> {
                // Without a pager, everything starts over from the first page.
                load()
            }
            else -> {
                loadNextPage(currentPager)
            }
        }
    }

    private fun resetPager(newPager: Pager<T>?) {
        pager = newPager
        pageIndex = 0
        currentRequest?.cancel()
        // The canceled request is remembered, so its result, if it still arrives, is dropped in
        // onPageLoaded.
        currentRequest?.let { pendingRequests.add(it) }
        allElements = ArrayList()
    }

    enum class Action {
        DELETE, RESTORE
    }

    open fun delete() {
        performAction(Action.DELETE)
    }

    abstract fun performAction(action: Action)

    fun updateData(newData: List<T>) {
        val previousPage = value ?: return

        // Create a page-like instance of the new data, whose `pageElements` are the last page of it:
        val pageElements = ArrayList(newData.subList(max(newData.size - pageSize, 0), newData.size))
        setPagedValue(PagerData(previousPage.pager, newData, pageElements))
    }

    open fun setPagedValue(newData: PagerData<T>?) {
        // Nothing happens before a first value exists, and a null result is ignored.
        if (value == null || newData == null) {
            return
        }
        // Later pages are appended to these elements instead of the ones loaded before.
        allElements = CollectionUtils2.copyList(newData.allElements).toMutableList()
        super.setTemporaryValue(newData)
    }

    fun initPager(forceRefresh: Boolean = false, recoverPreviousPages: Boolean = false) {
        Logger2.log("PagerLiveData", "pagerLiveData initPager()")
        // Resetting before the pager exists cancels the running request and clears the elements,
        // so no stale page is added while the new pager is being created; a pager that arrives
        // after a later one was asked for is dropped.
        resetPager(null)
        val generation = ++pagerGeneration
        createPager(oax, pageSize, forceRefresh) { pager: Pager<T>? ->
            if (pager != null && generation == pagerGeneration) {
                pager.contextData["force_refresh"] = forceRefresh
                if (recoverPreviousPages) {
                    // Remember the number of already loaded elements, so [onPageLoaded] loads
                    // further pages until that number is reached again:
                    val allElementSize = value?.allElements?.size ?: -1
                    pager.contextData.put("previous_pager_all_elements_cout", allElementSize)
                }
                // Reset again with the new pager, so page counting starts at 0 and any request
                // started in between is canceled.
                resetPager(pager)
                loadNextPage(pager)
            }
        }
    }

    private fun loadNextPage(pager: Pager<T>) {
        Logger2.log("PagerLiveData", "loading page $pageIndex")
        currentRequest = pager.next()
        val isNull = currentRequest == null
        Logger2.log("PagerLiveData", "current request null " + currentRequest + " , " + isNull)
        // When next() returns null, nothing is loaded and the value stays unchanged.
        currentRequest?.let { request ->
            request.async { newData ->
                onPageLoaded(request, pager, newData)
            }
        }
    }

    private fun onPageLoaded(request: BaseRequest<List<T?>>?, pager: Pager<T>, fetched: List<T?>?) {
        var newData = fetched?.filterNotNull()

        // Results of requests canceled in resetPager never change the value.
        if (CollectionUtils2.contains(pendingRequests, request)) {
            // request has been canceled
            Logger2.log("Pager", "Canceled request returned: $newData")
            return
        }
        if (shufflePageData && newData != null) {
            newData = CollectionUtils2.shuffled(newData)
        }
        newData?.let {
            allElements.addAll(it)
            Logger2.log("PagerLiveData", "added " + it.size + " elements for page " + pageIndex)
            Logger2.log("PagerLiveData", "all elements have size " + allElements.size + " at page " + pageIndex)
            pageIndex++
            // When recovering previous pages (see [initPager]), load more pages (if available)
            // until the previous number of elements is reached:
            val previousPagerAllElementCount = pager.contextData["previous_pager_all_elements_cout"]
            val count = if (previousPagerAllElementCount is Int) {
                previousPagerAllElementCount
            } else {
                -1
            }
            // Example: with 60 elements before the broadcast and pageSize 20, three pages load
            // before a single value is posted.
            if (count > 0 && count > allElements.size && pager.hasNext()) {
                Logger2.log("PagerLiveData", "Trying to recover to $count elements, current size is ${allElements.size}")
                loadNextPage(pager)
                return
            }
        }
        // A null result still posts a value, with null page elements, keeping the elements loaded
        // so far.
        value = PagerData(pager, allElements, newData)
    }

    companion object
}
