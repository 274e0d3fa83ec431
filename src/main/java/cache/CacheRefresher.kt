package cache

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Base of the cache managers whose content depends on the user's location: [refresh] sends [action] as a local
 * broadcast, so every list listening to it loads anew.
 */
open class CacheRefresher(context: Context, private val action: String) {

    private val appContext: Context = context.applicationContext ?: context

    fun refresh() {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(action))
    }
}
