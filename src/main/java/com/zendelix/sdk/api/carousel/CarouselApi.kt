/*
 * Builds a GET request for the carousel paywall endpoint and wraps it as a single-result request
 * whose body is parsed as a Carousel. Every public loadCarousel overload funnels into
 * createCarouselRequest. That method pairs the HTTP request from createRequest with the caller's
 * caching options. Query parameters are added only when their inputs call for them, and the
 * module's default caching uses maxStale 86400 with the UPDATE_BACKGROUND policy.
 */
package com.zendelix.sdk.api.carousel

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CarouselModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class CarouselApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CarouselModule {

    private fun createCarouselRequest(
        panels: List<String>? = null,
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null,
        cachingOptions: CachingOptions? = null
    ): BaseRequest<Carousel> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createRequest(panels, allowOffers, deepLinkOffers), object : TypeReference<Carousel>() {}, cachingOptions)
        )
    }

    private fun createRequest(
        panels: List<String>? = null,
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null,
    ): Request {
        // The path is the base URI extended by "carousel/paywall". The panels parameter is joined
        // with "," and is added whenever the list is non-null, even if it is empty.
        return createHttpGet(getBaseUriBuilder()
            .appendPath("carousel")
            .appendPath("paywall")
            .also { uriBuilder ->
                panels?.let { uriBuilder.appendQueryParameter("panels", UriBuilder.joinTokens(",", it)) }
                // When allowOffers is false, the eligibleOffers parameter is left out entirely
                // rather than being sent with another value.
                if (allowOffers) {
                    uriBuilder.appendQueryParameter("eligibleOffers", "all")
                }
                // Unlike panels, deeplinkOffers is skipped for both a null list and an empty list.
                deepLinkOffers?.takeIf { it.isNotEmpty() }?.let { uriBuilder.appendQueryParameter("deeplinkOffers", UriBuilder.joinTokens(",", it)) }
            })
    }

    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }

    override fun loadCarousel(panels: List<String>): BaseRequest<Carousel> {
        // The named cachingOptions argument selects the four-parameter overload. allowOffers and
        // deepLinkOffers take the defaults declared on the module interface, because an override
        // cannot declare its own defaults.
        return loadCarousel(panels, cachingOptions = null)
    }

    override fun loadCarousel(): BaseRequest<Carousel> {
        // Here panels also takes its interface default.
        return loadCarousel(cachingOptions = null)
    }

    override fun loadCarousel(
        panels: List<String>?,
        allowOffers: Boolean,
        deepLinkOffers: List<String>?,
        cachingOptions: CachingOptions?
    ): BaseRequest<Carousel> {
        return createCarouselRequest(panels, allowOffers, deepLinkOffers, cachingOptions)
    }
}
