package app.settings

import androidx.appcompat.app.AppCompatActivity

/**
 * No Op implementation of TrackingInstance.
 */
object TrackingInstance {
    /**
     * Has no effect. Callers can invoke it unconditionally.
     */
    @JvmStatic
    fun trackActivity(activity: AppCompatActivity) { }
}
