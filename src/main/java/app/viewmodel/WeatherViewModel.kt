/*
 * Resolves an address for a location and loads a weather forecast by id, each through its own
 * BroadcastLiveData, which is stopped when replaced or when the ViewModel is cleared. Forecasts
 * are cached by id, while every loadWeatherAt call builds a fresh geocode request; refresh and
 * reload act only on a forecast that loadForecast has already created.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toLocation
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import geocoding.GeocodedAddress
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder

class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Nominatim and coordinate geocoders are added to the chain in that order.
     */
    private val loader = GeocoderChain.create().add(NominatimGeocoder(application)).add(CoordinateGeocoder())

    private val oax: OAX = OAX(application)

    private var forecast: BroadcastLiveData<WeatherForecast>? = null

    private var lastId: String? = null

    private var geocode: BroadcastLiveData<GeocodedAddress>? = null

    override fun onCleared() {
        super.onCleared()

        oax.cancel()
        forecast?.stop()
        geocode?.stop()
    }

    fun loadWeatherAt(location: ApiLocation): LiveData<GeocodedAddress> {
        val geocodeLiveData: BroadcastLiveData<GeocodedAddress> =
            object : BroadcastLiveData<GeocodedAddress>(getApplication<Application>(), null) {
                override fun load() {
                    // Cancels whatever the shared OAX instance still has running before starting
                    // this lookup.
                    oax.cancel()

                    oax.util().block {
                        loader.reverseGeocode(location.toLocation())
                    }.async {
                        value = it
                    }
                }
            }

        geocode?.stop()
        geocode = geocodeLiveData
        geocodeLiveData.start()

        return geocodeLiveData
    }

    fun refresh() {
        forecast?.onRefresh()
    }

    fun reload() {
        forecast?.load()
    }

    fun loadForecast(id: String): LiveData<WeatherForecast> {
        // The same id returns the existing instance; a new id stops the old one before a
        // replacement starts.
        if (forecast != null && id == lastId) return forecast!!
        lastId = id

        forecast?.stop()
        forecast = ForecastLiveData(id, getApplication<Application>())
        forecast!!.start()

        return forecast!!
    }

    private class ForecastLiveData(val id: String, application: Application) : BroadcastLiveData<WeatherForecast>(application, null) {

        override fun load() {
            oax.weather().loadForecast(id).async {
                value = it
            }
        }

        /**
         * Unlike load, which uses the default options, refresh asks for the UPDATE caching policy.
         */
        override fun onRefresh() {
            oax.weather().loadForecast(
                id,
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async {
                value = it
            }
        }
    }
}
