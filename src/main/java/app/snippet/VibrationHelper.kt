package app.snippet

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.preference.PreferenceManager
import com.zendelix.navigation.R

/**
 * Some helpers for vibration.
 */
object VibrationHelper {

    /**
     * Vibrate longer.
     *
     * @param context  The context.
     */
    @JvmStatic
    fun vibrateLong(context: Context) {
        vibrate(context, 200, 50)
    }

    /**
     * Vibrate the default.
     *
     * @param context  The context.
     */
    @JvmStatic
    fun vibrateDefault(context: Context) {
        vibrate(context, 100, 100)
    }

    /**
     * Vibrate lightly.
     *
     * @param context  The context.
     */
    @JvmStatic
    fun vibrateLight(context: Context) {
        vibrate(context, 100, 50)
    }

    /**
     * Vibrate with the given [millis] and the [amplitude] if needed.
     * Please check if you can replace this method with one of the generic ones above or by
     * adding a new method in this object to generalize the new one and make it reusable.
     *
     * @param context  The context.
     * @param millis   The duration of the vibration.
     * @param amplitude The optional amplitude.
     */
    fun vibrate(context: Context?, millis: Long, amplitude: Int?) {
        if (context == null) {
            return
        }

        // A missing preference counts as enabled, so vibration is on by default.
        if (
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_key_app_general_enable_vibration), true)
        ) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // This does nothing if the service is missing or the device has no vibrator.
            if (vibrator?.hasVibrator() == true) {
                // VibrationEffect exists only from API 26. Older versions use the duration-only
                // call, which ignores amplitude.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A null amplitude becomes -1, VibrationEffect.DEFAULT_AMPLITUDE. Other values
                    // must be 1..255, or createOneShot throws IllegalArgumentException.
                    vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude ?: -1))
                } else {
                    vibrator.vibrate(millis)
                }
            }
        }
    }
}
