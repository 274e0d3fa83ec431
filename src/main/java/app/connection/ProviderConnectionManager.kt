package app.connection

import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import e2.c_2

object ProviderConnectionManager {

    private var connection: c_2? = null

    /**
     * Synchronized so concurrent first calls create only one connection and one looper thread.
     */
    @Synchronized
    fun getConnection(context: Context): c_2 {
        if (connection == null) {
            // applicationContext keeps this singleton from holding onto an Activity.
            connection = c_2(context.applicationContext, createLooper())
        }
        return connection!!
    }

    private fun createLooper(): Looper {
        // priority 9: one step more favourable than background priority (10)
        val handlerThread = HandlerThread("ProviderConnectionManager", 9)
        handlerThread.start()
        return handlerThread.looper
    }
}
