/*
 * Reads a JSON list of emergency number entries from the app assets and picks the entry for the
 * network's country, or else the default entry. It publishes that entry as this live data's value,
 * and load passes the lookup to block and its result to publishNumber through async.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import java.io.InputStreamReader
import java.util.Locale
import app.livedata.BroadcastLiveData

class EmergencyNumberLiveData(application: Application)
    : BroadcastLiveData<EmergencyCallViewModel.EmergencyNumber>(application) {

    override fun load() {
        oax.util().block { findEmergencyNumber() }.async { publishNumber(it) }
    }

    /**
     * Returns null without opening the assets when no TelephonyManager is available. It also
     * returns null when neither a country entry nor a default entry exists.
     */
    private fun findEmergencyNumber(): EmergencyCallViewModel.EmergencyNumber? {
        val telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null

        val inputStream = application.assets.open("emergency_numbers.json")
        val reader = InputStreamReader(inputStream, Charsets.UTF_8).buffered()
        val valueType = object : TypeReference<List<EmergencyCallViewModel.EmergencyNumber>>() {}

        val emergencyNumbers = ObjectMappers.getSharedValidatingMapper()
                .readValue<List<EmergencyCallViewModel.EmergencyNumber>>(reader, valueType)

        // match the network country first, fall back to the "default" entry
        return emergencyNumbers?.firstOrNull {
            // Codes are lowercased with Locale.ROOT so locale case rules cannot change them. For
            // example, code "DE" matches networkCountryIso "de", and a null code never matches.
            it.code?.lowercase(Locale.ROOT) == telephonyManager.networkCountryIso
        } ?: emergencyNumbers?.firstOrNull {
            it.code?.lowercase(Locale.ROOT) == "default"
        }
    }

    private fun publishNumber(number: EmergencyCallViewModel.EmergencyNumber?) {
        value = number
    }
}
