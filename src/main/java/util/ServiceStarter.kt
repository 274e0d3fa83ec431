package util

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts a service, as a foreground service where the platform asks for one. */
object ServiceStarter {

    @JvmStatic
    fun startService(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
