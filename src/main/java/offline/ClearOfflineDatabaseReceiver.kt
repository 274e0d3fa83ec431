package offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Receives the local broadcasts ClearOfflineDatabaseService sends when clearing the offline
 * database starts and when it ends. A null error message at the end means success.
 */
abstract class ClearOfflineDatabaseReceiver : BroadcastReceiver() {

    abstract fun onClearStarted()

    abstract fun onClearFinished(errorMessage: String?)

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_CLEAR_STARTED -> onClearStarted()
            ACTION_CLEAR_FINISHED -> onClearFinished(intent.getStringExtra(EXTRA_ERROR))
        }
    }

    companion object {
        const val ACTION_CLEAR_STARTED = "com.zendelix.offline.CLEAR_DATABASE_STARTED"
        const val ACTION_CLEAR_FINISHED = "com.zendelix.offline.CLEAR_DATABASE_FINISHED"
        const val EXTRA_ERROR = "clear_database_error"

        @JvmStatic
        fun createIntentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_CLEAR_STARTED)
            addAction(ACTION_CLEAR_FINISHED)
        }
    }
}
