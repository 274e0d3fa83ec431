/*
 * Adapts an upstream that pages by a start id, not by index, to the pager's index-based id and
 * data interfaces. One insertion-ordered cache of fetched objects turns an index into a start id
 * and also answers data requests.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.IdDataProvider.IdDataListResponse
import com.zendelix.sdk.transform

public class IndexLessIdDataProvider<T : Identifiable>(
  private val indexLessIdDataListResponseProvider: IdProvider<T, IdDataListResponse<T>>
) : Pager.IdProvider<IdListResponse>, Pager.DataProvider<T> {

  private val cachedObjects = mutableMapOf<String, T>()

  override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> {
    // The map keeps insertion order, so with 10 cached and startIndex 4 the fifth id is sent. A
    // startIndex past the end falls back to the last cached id, and an empty cache sends null.
    val lastId = cachedObjects.entries.elementAtOrNull(startIndex)?.key
      ?: cachedObjects.entries.lastOrNull()?.key

    return indexLessIdDataListResponseProvider.provideRequest(
      count = count,
      startId = lastId
    ).transform { result: IdDataListResponse<T> ->

      val answerStartIndex = cachedObjects.size
      result.data?.forEach { item ->
        cachedObjects[item.id] = item
      }

      // Built from the cache size after insertion plus result.remaining, and from
      // answerStartIndex. For example, 20 cached, 10 new and 5 remaining give 35 and 20. Upstream
      // context data is copied onto the answer.
      ContentsIdDataListAnswer(
        result.data,
        result.errors,
        cachedObjects.size + result.remaining,
        answerStartIndex,
        result.remaining
      ).also { answer ->
        result.contextData?.forEach { entry ->
          answer.set(entry.key, entry.value)
        }
      }
    }
  }

  override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
    if (ids.isEmpty()) {
      return RequestFactory.createResultRequest(emptyList())
    }

    val result = mutableListOf<T>()

    // Only objects that an earlier id request put in the cache can be returned here; uncached ids
    // are dropped.
    for (id in ids) {
      val cachedObject = cachedObjects[id]
      if (cachedObject != null)
        result.add(cachedObject)
    }

    return RequestFactory.createResultRequest(result)
  }

  /**
   * startId is null when nothing is cached yet.
   */
  public fun interface IdProvider<T : Identifiable, V : IdDataListResponse<T>> {
    public fun provideRequest(count: Int, startId: String?): BaseRequest<V>
  }
}
