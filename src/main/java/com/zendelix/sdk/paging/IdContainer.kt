package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.TransformRequest
import kotlin.math.max
import kotlin.math.min

/**
 * A container to hold ids in pages.
 * It uses an id provider to request ids in blocks if there are not enough ids for a specific page request.
 * It can also hold the context data of the results.
 *
 * @param pageSize the page size
 * @param maxCount the maximum number of ids
 * @param idRequestBlockSize the size of ids requests for the provider
 */
internal class IdContainer(
  val pageSize: Int,
  private val maxCount: Int?,
  private val idRequestBlockSize: Int,
  private val idProvider: Pager.IdProvider<*>
) {

  private val allPageIds = mutableMapOf<Int, MutableList<String>>()

  private val _contextData = mutableMapOf<String, Any>()

  var totalCount: Int = -1
    private set

  internal fun applyResult(idListResponse: IdListResponse) {
    val ids = idListResponse.ids
    val startIndex = idListResponse.startIndex
    val newPageIds = mutableMapOf<Int, MutableList<String>>()

    println("Pager - IdProvider: inserting ${ids.size} ids, pageSize=$pageSize")

    for (i in ids.indices) {
      val pageIndex = (startIndex + i) / pageSize
      println("Id at index $i has pageIndex $pageIndex")
      // Ids are grouped by absolute index. With pageSize 20, 25 ids at startIndex 40 fill page 2
      // with 20 ids and page 3 with 5.
      newPageIds.getOrPut(pageIndex) {
        ArrayList()
      }.add(ids[i])
    }

    // Each page list in this block replaces any earlier list for that page.
    allPageIds.putAll(newPageIds)

    // An empty first result is stored as an empty page 0, so later requests for it are served from
    // memory.
    if (ids.isEmpty() && startIndex == 0) {
      allPageIds[0] = ArrayList()
    }

    // A positive maxCount caps the total. A null or non-positive maxCount leaves the response
    // total. The total stays -1 until the first result.
    totalCount = maxCount
      ?.takeIf { it > 0 }
      ?.let { min(it, idListResponse.totalCount) }
      ?: idListResponse.totalCount
  }

  private fun <T : IdListResponse> transform(pageIndex: Int, request: BaseRequest<T>): BaseRequest<List<String>> =
    object : TransformRequest<T, List<String>>(request) {
      override fun to(result: T): List<String>? {
        applyResult(result)
        result.contextData?.let { _contextData.putAll(it) }
        // Returns null if the response held no ids for this page.
        return getPageIds(pageIndex)
      }
    }

  val contextData: MutableMap<String, Any>
    get() = _contextData

  fun getPageIds(pageIndex: Int) = allPageIds[pageIndex]

  fun provideRequest(pageIndex: Int): BaseRequest<List<String>> {
    getPageIds(pageIndex)?.let {
      return RequestFactory.createResultRequest(it)
    }

    val pageStartIndex = pageSize * pageIndex

    // At least one page is fetched per request. With maxCount 50, pageSize 20 and block size 40,
    // page 1 starts at 20 and asks for 30 ids.
    var pageCount = max(pageSize, idRequestBlockSize)
    maxCount?.takeIf { it > 0 && pageStartIndex + pageCount > it }?.let {
      pageCount = it - pageStartIndex
    }

    val idRequest = idProvider.provideRequest(
      count = pageCount,
      startIndex = pageStartIndex
    )

    return transform(pageIndex, idRequest)
  }
}
