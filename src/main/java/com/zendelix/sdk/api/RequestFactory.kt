/*
 * Builds the SDK's composite requests: pageable requests that first fetch a list of ids and then
 * the objects for those ids, fixed or lazy result requests, auth header maps, and requests that
 * run after a community auto-login. Each pager factory chains an id request into a data request
 * through ChainedRequest and wraps it in PagerRequest. PagerRequest runs that chain when asked for
 * a result, and hands its providers and block sizes to a new Pager when pager() is called. The
 * session helpers chain the caller's request creator onto CommunityUserModule.autoLogin().
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityResultCompat
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.IndexLessIdDataProvider
import com.zendelix.sdk.paging.Pager
import java.util.Locale

object RequestFactory {

    /**
     * Asks the provider for ids from offset 0, then chains a request that loads the objects for
     * the returned ids. The same provider serves as both id and data source for later paging. For
     * example, a null or zero maxCount requests up to 35000 ids, while a maxCount of 20 requests
     * 20.
     */
    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        maxCount: Int?,
        pagerIdDataProvider: IdDataProvider<T>,
    ): PageableRequest<T> {
        // without a positive maxCount, up to 35000 ids are requested
        val idRequest = pagerIdDataProvider.provideRequest(
            maxCount?.takeIf { it > 0 } ?: 35000,
            0
        )

        // The data request is built only from the IdListResponse the id request produces, so
        // loading objects always follows fetching ids.
        val dataRequest = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.ids)
            }
        }

        return PagerRequest(
            request = dataRequest,
            maxCount = maxCount,
            idRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }

    /**
     * Same flow as the IdDataProvider overload, for providers of the IndexLessIdDataProvider type.
     */
    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        maxCount: Int?,
        pagerIdDataProvider: IndexLessIdDataProvider<T>,
    ): PageableRequest<T> {
        // without a positive maxCount, up to 35000 ids are requested
        val idRequest = pagerIdDataProvider.provideRequest(
            maxCount?.takeIf { it > 0 } ?: 35000,
            0
        )

        val dataRequest = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.ids)
            }
        }

        return PagerRequest(
            request = dataRequest,
            maxCount = maxCount,
            idRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }

    /**
     * The ids are already known, so no id request is made: the caller's request runs as given, and
     * paging walks the fixed list. maxCount stays null and both block sizes take the PagerRequest
     * defaults.
     */
    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        ids: List<String>,
        request: BaseRequest<List<T>>,
        pagerDataProvider: Pager.DataProvider<T>,
    ): PageableRequest<T> {
        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = Pager.createIdProvider(ids),
        )
    }

    /**
     * Ids and objects come from separate providers. V lets the id provider return any
     * IdListResponse subtype, and its ids feed the data provider. Block sizes take the
     * PagerRequest defaults.
     */
    @JvmStatic
    fun <T : Identifiable, V : IdListResponse> createChainedPagerRequest(
        maxCount: Int?,
        pagerDataProvider: Pager.DataProvider<T>,
        pagerIdProvider: Pager.IdProvider<V>,
    ): PageableRequest<T> {
        // without a positive maxCount, up to 35000 ids are requested
        val idRequest = pagerIdProvider.provideRequest(
            maxCount?.takeIf { it > 0 } ?: 35000,
            0
        )

        val request = object : ChainedRequest<V, List<T>>(idRequest) {
            override fun with(result: V): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result.ids)
            }
        }

        return PagerRequest(
            request = request,
            maxCount = maxCount,
            dataProvider = pagerDataProvider,
            idProvider = pagerIdProvider,
        )
    }

    /**
     * The ids come from any request that yields plain strings. The same idRequest object heads the
     * chain and also backs the id provider used by pager().
     */
    @JvmStatic
    fun <T : Identifiable> createChainedPagerRequest(
        idRequest: BaseRequest<List<String>>,
        pagerDataProvider: Pager.DataProvider<T>,
    ): PageableRequest<T> {
        val request = object : ChainedRequest<List<String>, List<T>>(idRequest) {
            override fun with(result: List<String>): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result)
            }
        }

        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = Pager.createIdProvider(idRequest),
        )
    }

    /* simple helpers */

    @JvmStatic
    fun <T> createResultRequest(error: Throwable): BaseRequest<T> = ResultRequest(error = error)

    /**
     * ResultRequest fails with NoResultException when the stored value is null, so passing null
     * gives a failed request, not a null success.
     */
    @JvmStatic
    fun <T> createResultRequest(result: T): BaseRequest<T> = ResultRequest(result = result)

    /**
     * The block is evaluated on each result call, not cached. A null from it falls back to a
     * failure.
     */
    @JvmStatic
    fun <T> createLazyResultRequest(lazyResult: Block<T>): BaseRequest<T> = ResultRequest(lazyResult = lazyResult)

    /**
     * TransformRequest turns an empty list (firstOrNull gives null) or a failed list request into
     * a NoResultException failure.
     */
    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> {
        return object : TransformRequest<List<T>, T>(request) {
            override fun to(result: List<T>): T? = result.firstOrNull()
        }
    }

    /**
     * Without a token the map is empty. A token "abc" gives Authorization "Bearer abc";
     * Locale.ENGLISH keeps the formatting independent of the device locale.
     */
    @JvmStatic
    fun createHeaders(userToken: String?): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        if (userToken != null) {
            headers["Authorization"] = String.format(Locale.ENGLISH, "Bearer %s", userToken)
        }
        return headers
    }

    /**
     * The caller's request is built from the Session that autoLogin yields, so it cannot be
     * created before the login step has produced one.
     */
    private fun <T> createSessionBasedRequest(
        userModule: CommunityUserModule,
        requestCreator: (Session) -> BaseRequest<T>
    ): BaseRequest<T> = userModule.autoLogin().chain { session: Session -> requestCreator(session) }

    /**
     * The creator receives Session?, so it must be able to build a request when no session is
     * available.
     */
    private fun <T> createOptionalSessionBasedRequest(
        userModule: CommunityUserModule,
        requestCreator: (Session?) -> BaseRequest<T>
    ): BaseRequest<T> = userModule.autoLogin().chainOptional { session: Session? -> requestCreator(session) }

    @JvmStatic
    fun <T> createSessionBasedRequest(
        oa: OABase,
        requestCreator: (Session) -> BaseRequest<T>
    ): BaseRequest<T> = createSessionBasedRequest(oa.community().user(), requestCreator)

    /**
     * Each result of the session-based request is mapped through CommunityResultCompat.fromResult.
     * A null mapping becomes a NoResultException failure, and anything else becomes a success
     * wrapping the compat object.
     */
    @JvmStatic
    fun <T> createSessionBasedRequestCompat(
        oa: OABase,
        requestCreator: (Session) -> BaseRequest<T>
    ): BaseRequest<CommunityResultCompat<T>> {
        return createSessionBasedRequest(oa.community().user(), requestCreator)
            .chainResult {
                val compat = CommunityResultCompat.fromResult(it)
                when (compat) {
                    null -> createResultRequest(NoResultException())
                    else -> createResultRequest(compat)
                }
            }
    }

    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(
        oa: OABase,
        requestCreator: (Session?) -> BaseRequest<T>
    ): BaseRequest<T> = createOptionalSessionBasedRequest(oa.community().user(), requestCreator)

    /**
     * Result and cancel calls go straight to the wrapped request. Paging settings are only stored
     * here and used by pager().
     */
    class PagerRequest<T : Identifiable>(
        private val request: BaseRequest<List<T>>,
        private val maxCount: Int? = null,
        private val idRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataProvider: Pager.DataProvider<T>,
        private val idProvider: Pager.IdProvider<*>,
    ) : PageableRequest<T> {

        override fun asyncResult(listener: ResultListener<Result<List<T>>>?) {
            request.asyncResult(listener)
        }

        override suspend fun asyncResult(): Result<List<T>> {
            return request.asyncResult()
        }

        override fun syncResult(): Result<List<T>> {
            return request.syncResult()
        }

        override fun cancel() {
            request.cancel()
        }

        // Creates a new Pager on each call from the stored providers and sizes. It does not depend
        // on the wrapped request's result.
        override fun pager(pageSize: Int): Pager<T> {
            return Pager(pageSize, maxCount, idRequestBlockSize, dataRequestBlockSize, dataProvider, idProvider)
        }
    }
}
