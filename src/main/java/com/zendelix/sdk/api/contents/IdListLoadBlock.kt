/*
 * Loads the snippets still missing from a given list and merges them in, returning a request whose
 * result follows the order of the requested ids. Each id block prepared by the remote source
 * becomes one comma-joined request, and all of them run as a single BaseRequest.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request

internal class IdListLoadBlock(
    private val ids: List<String>,
    private val source: ContentsApi.RemoteDataSource,
    private val displayOption: DisplayOption,
    private val api: ContentsApi,
    private val classType: Class<*>,
    private val cachingOptions: CachingOptions,
    private val type: OoiType,
) : (List<OoiSnippet>?) -> BaseRequest<List<OoiSnippet>> {

    /**
     * Example: ids [a, b, c] with ooiSnippets [b] gives missing [a, c]; a remote result [c, a] is
     * merged to [b, c, a] and sorted to [a, b, c]. A snippet whose id is not in ids gets index -1
     * and sorts first.
     */
    override fun invoke(ooiSnippets: List<OoiSnippet>?): BaseRequest<List<OoiSnippet>> {
        val idsFromSnippets = ooiSnippets?.let { CollectionUtils.asIdSet(it) } ?: emptySet()
        val missingIds = CollectionUtils.subtraction(ids, idsFromSnippets, true)
        val blocks = source.prepareIdListBlocks(missingIds.toList(), displayOption)

        val requests: List<Request> = blocks.map { block ->
            source.createOoisRequest(block.joinToString(","), displayOption, type)
        }

        // Merge cached and remote results, then restore the order of the requested ids
        return api.createBaseRequest(
            requests,
            ContentsApi.ResponseContentAnswerTypeReference(classType as Class<OoiSnippet>),
            cachingOptions
        ).transform { remoteResult ->
            (ooiSnippets?.let { it + remoteResult } ?: remoteResult)
                .sortedWith { a, b ->
                    ids.indexOf(a.id).compareTo(ids.indexOf(b.id))
                }
        }
    }
}
