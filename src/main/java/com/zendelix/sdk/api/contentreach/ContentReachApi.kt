/*
 * Reach reports and tracking of content aspects go through this API class, which builds OkHttp
 * requests from the base URI and wraps them as BaseRequest results. Loading a report first asks
 * the data source from the configuration, passing the inner remote source as its default. It falls
 * back to that remote source when no source is configured or the configured one yields nothing.
 * Tracking serialises the valid aspects to a JSON array and posts it. Both paths report bad input
 * as a finished error result instead of sending a request.
 */
package com.zendelix.sdk.api.contentreach

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResponseContentAnswer
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import okhttp3.Request

@Suppress("unused", "UNCHECKED_CAST")
public class ContentReachApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), ContentReachModule {

    /**
     * Single remote source, used by both loadReport overloads as the fallback and handed to the
     * configured data source as its default.
     */
    private val remoteDataSource = RemoteDataSource()

    /**
     * These defaults are also applied to every tracking post.
     */
    public override fun getDefaultCachingOptions(): CachingOptions =
        CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    // DataSources

    /**
     * Implementation of the remote [ContentReachModule.DataSource].
     */
    public inner class RemoteDataSource internal constructor(
    ) : ContentReachModule.DataSource {

        override fun loadReport(
            defaultDataSource: ContentReachModule.DataSource?,
            id: String,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentReachReport> {
            // matches needs the whole id to be digits, so "123" is loaded while "12a" or an empty
            // id gets an InvalidParameterException result without any network call.
            return if (id.matches("[0-9]+".toRegex())) {
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createReachesRequest(id),
                        object : TypeReference<ResponseContentAnswer<ContentReachReport>>() {},
                        cachingOptions
                    )
                )
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }
    }

    // Requests

    private fun createContentReachAspectsRequest(body: JsonNode): Request {
        return createHttpPost(
            getBaseUriBuilder().appendPath("tracing").appendPath("aspect"),
            body
        )
    }

    private fun createReachesRequest(id: String): Request =
        createHttpGet(getBaseUriBuilder().appendPath("reach").appendPath(id))

    // Tracking

    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit> {
        if (aspects.isEmpty()) {
            return RequestFactory.createResultRequest(NoResultException("'aspects' was empty"))
        }

        // Invalid aspects are dropped silently; if none are valid, an empty JSON array still
        // passes the check below and is posted.
        val validAspects = aspects.filter { it.isValid() }

        val array = try {
            ObjectMappers.getSharedValidatingMapper().convertValue(validAspects, JsonNode::class.java)
        } catch (ex: Exception) {
            // A conversion failure is only logged; the null it leaves is turned into a
            // NoResultException below.
            ex.printStackTrace()
            null
        }

        if (array == null || !array.isArray) {
            return RequestFactory.createResultRequest(NoResultException("Failed to create json array from 'aspects'"))
        }

        val request = createContentReachAspectsRequest(array)
        val baseRequest = createBaseRequest(
            request,
            object : TypeReference<ResponseContentAnswer<Unit>>() {},
            getDefaultCachingOptions()
        )
        return RequestFactory.createSingleResultRequest(baseRequest)
    }

    override fun loadReport(id: String): BaseRequest<ContentReachReport> =
        loadReport(id, null)

    /**
     * A non-null report from the configured source is returned as a finished result; a null one,
     * or no configured source at all, leads to the remote load.
     */
    override fun loadReport(id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport> =
        configuration.contentReachDataSource?.loadReport(remoteDataSource, id, cachingOptions)
            ?.chainOptional {
                it?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadReport(null, id, cachingOptions)
            }
            ?: remoteDataSource.loadReport(null, id, cachingOptions)
}
