package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX

/**
 * Livedata, die per Intent-Broadcasts erneut geladen werden kann.
 *
 * @param application Application-Kontext
 * @param intentFilters Filter, auf welche Intents geantwortet wird (leer oder null -> nicht reloaden)
 */
abstract class BroadcastLiveData<T : Any?>(val application: Application,
		val intentFilters: Array<out IntentFilter>? = null) : MutableLiveData<T>() {

	val oax = OAX(application)
	private val localBroadcastManager = LocalBroadcastManager.getInstance(application)
	private var receiver: LiveDataChangeReceiver? = null
	var subscribed: Boolean = false
		private set
	var valueSet = false
		private set
	var nonNullValueSeen = false
		private set

	/**
	 * valueSet turns true even for a null value. nonNullValueSeen stays true once any non-null
	 * value has arrived.
	 */
	override fun setValue(value: T?) {
		valueSet = true
		nonNullValueSeen = nonNullValueSeen || value != null
		super.setValue(value)
	}

	/**
	 * Register this LiveData for broadcasts
	 */
	open fun start() {
		// Repeated calls register no second receiver and trigger no extra load. load() still runs
		// when there are no filters.
		if (!subscribed) {
			subscribed = true
			if (!intentFilters.isNullOrEmpty()) {
				receiver =
						LiveDataChangeReceiver(this).apply {
							intentFilters.forEach { localBroadcastManager.registerReceiver(this, it) }
						}
			}
			load()
		}
	}

	/**
	 * Unregister this LiveData for broadcasts
	 */
	open fun stop() {
		// Skipped while observers remain, so a shared instance keeps receiving broadcasts. Also
		// cancels requests pending on this oax.
		if (subscribed && !hasObservers()) {
			subscribed = false
			receiver?.also { localBroadcastManager.unregisterReceiver(it) }
			oax.cancel()
		}
	}

	open fun onBroadcast(intent: Intent) {
		load()
	}

	open fun onRefresh() {
		load()
	}

	abstract fun load()

}
