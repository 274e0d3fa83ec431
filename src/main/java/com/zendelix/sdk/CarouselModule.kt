package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel

public interface CarouselModule : BaseModule {
    public fun loadCarousel(panels: List<String>): BaseRequest<Carousel>
    public fun loadCarousel(): BaseRequest<Carousel>
    public fun loadCarousel(panels: List<String>?, allowOffers: Boolean, deepLinkOffers: List<String>?, cachingOptions: CachingOptions?): BaseRequest<Carousel>
}
