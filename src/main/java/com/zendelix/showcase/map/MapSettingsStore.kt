/*
 * Persists the last map camera position in a private SharedPreferences file and restores it. Every
 * value is stored as a string. saveCameraPosition writes or clears all six keys in one edit.
 * loadCameraPosition rebuilds a CameraPosition only when every key is present and parses;
 * otherwise it returns null.
 */
package com.zendelix.showcase.map

import android.content.Context
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

class MapSettingsStore(val context: Context) {

    companion object {
        private const val SHARED_PREFERENCES = "map_settings"

        private const val LAST_CAMERA_POSITION_LATITUDE = "last_camera_position_latitude"
        private const val LAST_CAMERA_POSITION_LONGITUDE = "last_camera_position_longitude"
        private const val LAST_CAMERA_POSITION_ZOOM = "last_camera_position_zoom"
        private const val LAST_CAMERA_POSITION_BEARING = "last_camera_position_bearing"
        private const val LAST_CAMERA_POSITION_TILT = "last_camera_position_tilt"
        private const val LAST_CAMERA_POSITION_PADDING = "last_camera_position_padding"

        /**
         * Joins the four padding values into one stored string, e.g. "0.0,10.0,0.0,20.0".
         */
        private const val PADDING_DELIMITER = ","
    }

    private val preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

    fun loadCameraPosition(): CameraPosition? {
        // Each missing or unparsable key leaves the whole function with null through a non-local
        // return out of the let lambda. A partial record therefore never yields a camera position.
        return preferences.getString(LAST_CAMERA_POSITION_LATITUDE, null)?.let { latitude ->
            val latitudeDouble = latitude.toDoubleOrNull() ?: return null
            val longitudeDouble = preferences.getString(LAST_CAMERA_POSITION_LONGITUDE, null)?.toDoubleOrNull() ?: return null
            val zoomDouble = preferences.getString(LAST_CAMERA_POSITION_ZOOM, null)?.toDoubleOrNull() ?: return null
            val bearingDouble = preferences.getString(LAST_CAMERA_POSITION_BEARING, null)?.toDoubleOrNull() ?: return null
            val tiltDouble = preferences.getString(LAST_CAMERA_POSITION_TILT, null)?.toDoubleOrNull() ?: return null
            val paddingString = preferences.getString(LAST_CAMERA_POSITION_PADDING, null) ?: return null

            val paddingStringArray = paddingString.split(PADDING_DELIMITER)
            // Unparsable entries are dropped rather than failing, so the size check below is what
            // rejects a damaged padding string.
            val paddingDoubleArray = paddingStringArray.mapNotNull { it.toDoubleOrNull() }.toDoubleArray()

            // Exactly four values are required. "1.0,2.0,x,4.0" yields three and returns null; an
            // empty string splits to one blank entry, yields zero and also returns null.
            if (paddingDoubleArray.size != 4) return null
            CameraPosition.Builder()
                    .target(LatLng(latitudeDouble, longitudeDouble))
                    .zoom(zoomDouble)
                    .bearing(bearingDouble)
                    .tilt(tiltDouble)
                    .padding(paddingDoubleArray)
                    .build()
        }
    }

    /**
     * A null position removes all six keys, so the next load returns null.
     */
    fun saveCameraPosition(position: CameraPosition?) {
        if (position != null) {
            preferences
                    .edit()
                    .putString(LAST_CAMERA_POSITION_LATITUDE, position.target.latitude.toString())
                    .putString(LAST_CAMERA_POSITION_LONGITUDE, position.target.longitude.toString())
                    .putString(LAST_CAMERA_POSITION_ZOOM, position.zoom.toString())
                    .putString(LAST_CAMERA_POSITION_BEARING, position.bearing.toString())
                    .putString(LAST_CAMERA_POSITION_TILT, position.tilt.toString())
                    .putString(LAST_CAMERA_POSITION_PADDING,
                            position.padding.joinToString(PADDING_DELIMITER, transform = Double::toString))
                    .apply()
        } else {
            preferences
                    .edit()
                    .remove(LAST_CAMERA_POSITION_LATITUDE)
                    .remove(LAST_CAMERA_POSITION_LONGITUDE)
                    .remove(LAST_CAMERA_POSITION_ZOOM)
                    .remove(LAST_CAMERA_POSITION_BEARING)
                    .remove(LAST_CAMERA_POSITION_TILT)
                    .remove(LAST_CAMERA_POSITION_PADDING)
                    .apply()
        }
    }
}
