/*
 * Gives the UI one lazily created LiveData holding the emergency numbers for the current country,
 * and defines the JSON shape of each entry.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.fasterxml.jackson.annotation.JsonProperty
import app.livedata.BroadcastLiveData

class EmergencyCallViewModel(application: Application) : AndroidViewModel(application) {

    private var emergencyNumber: BroadcastLiveData<EmergencyNumber>? = null

    /**
     * The first call creates the live data, keeps it and starts it. Later calls return that same
     * instance, so start runs only once per view model.
     */
    fun getEmergencyNumber(): LiveData<EmergencyNumber> {
        emergencyNumber?.let {
            return it
        }

        val liveData = EmergencyNumberLiveData(getApplication())
        emergencyNumber = liveData
        liveData.start()
        return liveData
    }

    @Keep
    class EmergencyNumber(
        @param:JsonProperty("code") val code: String?,
        @param:JsonProperty("name") val name: String?,
        @param:JsonProperty("fire") val fire: String?,
        @param:JsonProperty("police") val police: String?,
        @param:JsonProperty("medical") val medical: String?,
        @param:JsonProperty("emergency") val emergency: String?
    )
}
