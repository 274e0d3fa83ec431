package com.zendelix.sdk.api.weather

import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.weather.WeatherForecast
import okhttp3.Response

/** Reads the forecast of a location from the weather answer (an object, or an array holding it). */
internal open class LoadForecastMapper : BaseApi.Callback<WeatherForecast>() {
    override fun parseResponse(response: Response, requestId: String): WeatherForecast {
        val mapper = ObjectMappers.getSharedMapper()
        val node = mapper.readTree(response.body?.bytes() ?: ByteArray(0))
        val forecast = if (node != null && node.isArray) node.firstOrNull() else node
        if (forecast == null || forecast.isNull || forecast.isMissingNode) {
            throw NoResultException("No forecast in ${response.request.url}")
        }
        return mapper.treeToValue(forecast, WeatherForecast::class.java)
    }
}

/** Reads the forecast of a content object from the weather answer. */
internal class RemoteDataSourceLoadForecastMapper : LoadForecastMapper()
