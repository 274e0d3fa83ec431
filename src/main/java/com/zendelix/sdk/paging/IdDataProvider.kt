/*
 * Acts as both the id source and the data source for a pager, using one upstream request. Fetching
 * ids also caches each returned object by id, so later data requests are answered from that cache
 * without a new request.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.BaseAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transform

public class IdDataProvider<T : Identifiable>(
  private val idDataListResponseProvider: Pager.IdProvider<IdDataListResponse<T>>
) : Pager.IdProvider<IdListResponse>, Pager.DataProvider<T> {

  /**
   * Keyed by id, so a later response with the same id replaces the earlier object; nothing in this
   * class removes entries.
   */
  private val cachedObjects = mutableMapOf<String, T>()

  override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> {
    return idDataListResponseProvider.provideRequest(
      count = count,
      startIndex = startIndex
    ).transform { result: IdDataListResponse<T> ->
      result.data?.forEach { item ->
        cachedObjects[item.id] = item
      }

      // The response itself is passed on, because it already is an IdListResponse.
      result
    }
  }

  override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
    if (ids.isEmpty()) {
      return RequestFactory.createResultRequest(emptyList())
    }

    val result = mutableListOf<T>()

    // Result order follows ids, and ids with no cached object are skipped, so the list can be
    // shorter than the input.
    for (id in ids) {
      val cachedObject = cachedObjects[id]
      if (cachedObject != null)
        result.add(cachedObject)
    }

    return RequestFactory.createResultRequest(result)
  }

  public interface IdDataListResponse<T : Identifiable> : IdListResponse {
    public val data: List<T>?
    public val errors: List<BaseAnswer.Error>
  }
}
