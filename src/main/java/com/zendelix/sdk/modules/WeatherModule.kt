/*
 * Declares forecast loading as a WeatherForecast, either for an ooi id or for an ApiLocation. Each
 * form also has an overload taking nullable CachingOptions.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast

public interface WeatherModule : BaseModule {
    public fun loadForecast(ooiId: String): BaseRequest<WeatherForecast>
    public fun loadForecast(ooiId: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>
    public fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast>
    public fun loadForecast(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>

    /**
     * Only the id-based forecast is pluggable, and location forecasts have no hook. It receives a
     * nullable defaultDataSource of the same type.
     */
    public interface DataSource {
        public fun loadForecast(defaultDataSource: WeatherModule.DataSource?, ooiId: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>
    }
}
