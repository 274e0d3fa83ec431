/*
 * Lazily creates one ConnectionManager for the whole process, bound to the application context and
 * a dedicated HandlerThread looper. Because getConnection is synchronized, concurrent first calls
 * build only one instance.
 */
package app.connection

import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import androidx.health.platform.client.impl.ipc.internal.ConnectionManager

object ProviderConnectionManager {

    private var connection: ConnectionManager? = null

    @Synchronized
    fun getConnection(context: Context): ConnectionManager {
        if (connection == null) {
            // The application context keeps the shared connection from holding on to an Activity.
            connection = ConnectionManager(context.applicationContext, createLooper())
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
