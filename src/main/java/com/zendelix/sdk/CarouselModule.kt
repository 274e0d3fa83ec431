package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel

public interface CarouselModule : BaseModule {
    public fun loadCarousel(panels: List<String>): BaseRequest<Carousel>
    public fun loadCarousel(): BaseRequest<Carousel>
    public fun loadCarousel(
        panels: List<String>? = null,
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null,
        cachingOptions: CachingOptions? = null,
    ): BaseRequest<Carousel>
}
