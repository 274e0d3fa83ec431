/*
 * Forwards received broadcasts to its BroadcastLiveData. An intent that matches an entry in
 * pendingIntents is consumed once instead of being forwarded.
 */
package app.livedata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.snippet.Logger2
import java.util.HashSet

internal class LiveDataChangeReceiver(private val liveData: BroadcastLiveData<*>) :
    BroadcastReceiver() {

    private val pendingIntents: MutableSet<Intent> = HashSet()

    private fun consumeIfPending(intent: Intent, remove: Boolean): Boolean {
        val intentIterator = pendingIntents.iterator()
        while (intentIterator.hasNext()) {
            // Matching uses filterEquals, which ignores extras. The first match ends the search.
            if (intent.filterEquals(intentIterator.next())) {
                if (remove) {
                    intentIterator.remove()
                }
                return true
            }
        }

        return false
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == null) return

        Logger2.debug(
            LiveDataChangeReceiver::class.java.name,
            "Received liveDataChanged action: ${intent.action}, data: ${intent.dataString}"
        )

        // A matched pending intent is removed, so only its first arrival is swallowed. Later equal
        // intents reach onBroadcast.
        if (!consumeIfPending(intent, true)) {
            liveData.onBroadcast(intent)
        }
    }
}
