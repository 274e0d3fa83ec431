/*
 * Builds weather forecast requests, either by numeric id or by latitude and longitude. Id lookups
 * first go to an optional data source taken from the configuration, which receives the inner
 * remote source as its default and may supply a forecast itself. Otherwise a GET request is built
 * and mapped into a forecast. Location lookups always go straight to the server.
 */
package com.zendelix.sdk.api.weather

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import okhttp3.Request

public class WeatherApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration), WeatherModule {

    /**
     * This single instance is handed to the configured data source as its default, and every id
     * fallback uses it.
     */
    private val remoteDataSource = RemoteDataSource()

    public inner class RemoteDataSource : WeatherModule.DataSource {

        override fun loadForecast(
            defaultDataSource: WeatherModule.DataSource?,
            ooiId: String,
            cachingOptions: CachingOptions?,
        ): BaseRequest<WeatherForecast> {
            // Only numeric ids can be requested from the server
            return if (Regex("[0-9]+").matches(ooiId)) {
                // matches requires the whole string to be digits, so "123" passes while "12a" and
                // the empty string go to the error branch.
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createWeatherRequest(ooiId),
                        RemoteDataSourceLoadForecastMapper(),
                        cachingOptions
                    )
                )
            } else {
                // No HTTP request is built here; the caller gets a request that carries the
                // InvalidParameterException.
                RequestFactory.createResultRequest(
                    InvalidParameterException("Id must be numeric")
                )
            }
        }
    }

    override fun getDefaultCachingOptions(): CachingOptions
        {
            return CachingOptions.builder().maxStale(1800).policy(CachingOptions.Policy.UPDATE).build()
        }

    /**
     * For id "123" this gives a GET on the base URI with weather/123 appended.
     */
    private fun createWeatherRequest(ooiId: String): Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("weather")
                .appendPath(ooiId)
        )
    }

    override fun loadForecast(ooiId: String): BaseRequest<WeatherForecast> {
        return loadForecast(ooiId, null)
    }

    /**
     * A non-null forecast from the configured source is wrapped in a ready result request, and a
     * null one falls back to the remote request. Without a weatherDataSource, the final elvis also
     * uses the remote source. Fallbacks pass a null default because the remote source never reads
     * it.
     */
    override fun loadForecast(ooiId: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast> {
        return configuration.weatherDataSource?.loadForecast(
            defaultDataSource = remoteDataSource,
            ooiId = ooiId,
            cachingOptions = cachingOptions
        )?.chainOptional { forecast ->
            forecast?.let {
                // Intercept and return a result request with the given forecast
                RequestFactory.createResultRequest(forecast)
            } ?: remoteDataSource.loadForecast(
                // Continue as usual
                defaultDataSource = null,
                ooiId = ooiId,
                cachingOptions = cachingOptions
            )
        } ?: remoteDataSource.loadForecast(
            // Continue as usual
            defaultDataSource = null,
            ooiId = ooiId,
            cachingOptions = cachingOptions
        )
    }

    /**
     * Coordinates are written with Double.toString, for example
     * weather/location?lat=48.1&lng=11.5.
     */
    private fun createWeatherRequest(location: ApiLocation): Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("weather")
                .appendPath("location")
                .appendQueryParameter("lat", location.latitude.toString())
                .appendQueryParameter("lng", location.longitude.toString())
        )
    }

    override fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast> {
        return loadForecast(location, null)
    }

    /**
     * Unlike the id variant, this skips the configured data source and any validation, and always
     * asks the server.
     */
    override fun loadForecast(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createWeatherRequest(location),
                LoadForecastMapper(),
                cachingOptions
            )
        )
    }
}
