/*
 * Reports two phone settings to the requester as a JSON byte payload: whether the formatter uses
 * imperial units, and whether speech output is on ("1" or "0"). The recording preferences are
 * created on first use, and that same call registers this object as a shared-preference listener,
 * so any later preference change triggers notifyChanged. A toggle request writes the speech level
 * and echoes back the value it applied.
 */
package app.navigation4

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import formatting.TextFormatter
import app.navigation2.SpeechLevel
import org.json.JSONException
import org.json.JSONObject
import units.UnitSystem

class PhoneSettingsHandler : BaseModel(id = "phone_settings"), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays null until getRecordingPreferences first runs; after that it is reused.
     */
    private var recordingPreferences: RecordingPreferences? = null

    override fun buildPayload(context: Context): ByteArray? {
        val recordingPreferences = getRecordingPreferences(context)
        try {
            return JSONObject().apply {
                put("modelId", modelId)
                put("imperial_units", TextFormatter.create(context).unitSystem === UnitSystem.IMPERIAL)
                // Sent as the string "1" or "0", not as a JSON boolean.
                put("tts", if (recordingPreferences.getSpeechLevel().isEnabled()) "1" else "0")
            }.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    private fun getRecordingPreferences(context: Context): RecordingPreferences {
        // The listener is registered only when the cache is empty, so repeated calls do not
        // register it again.
        return recordingPreferences ?: RecordingPreferences(context).also {
            recordingPreferences = it
            RecordingPreferences.registerListener(context, this)
        }
    }

    fun handleToggleRequest(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // Only an exact "1" turns speech on; any other payload, such as "true", sets NONE and
        // answers "0".
        val value = StringPayload(requestPackage.payload).string == "1"
        val level = if (value) SpeechLevel.MORE else SpeechLevel.NONE

        getRecordingPreferences(context).setSpeechLevel(level)

        requestHandler.sendResponse(requestPackage, StringPayload(if (value) "1" else "0"))
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Reacts to every key; it does not filter for speech or unit settings.
        notifyChanged()
    }
}
