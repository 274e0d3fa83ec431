/*
 * Builds a NotificationChannel from id, name and importance, and may only be called on API 26 or
 * later.
 */
package compat

import android.app.NotificationChannel
import android.os.Build
import androidx.annotation.RequiresApi

/** Creates notification channels (API 26 and up). */
object NotificationChannelFactory {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)
}
