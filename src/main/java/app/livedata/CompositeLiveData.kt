/*
 * Merges several LiveData sources into one value and fans lifecycle calls out to them. Observers
 * are attached to an internal mediator, so value reads, observer checks and observer registration
 * all go through it, while setValue writes both this object and the mediator. start, stop,
 * refreshAll and reloadAll reach only sources that are BroadcastLiveData; this class registers no
 * receivers itself.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Composite of a number of broadcast live data, that controls lifecycle and refreshing.
 *
 * Ignores the given intent filters.
 */
open class CompositeLiveData<T : Any?>(application: Application, intentFilters: Array<out IntentFilter>? = null) :
		BroadcastLiveData<T>(application, intentFilters) {

	val sources: MutableList<LiveData<*>> = mutableListOf()

	private val mediator: ActiveCallbackLiveData<T> = ActiveCallbackLiveData<T> { isActive ->
		delegating = false
		if (isActive) this.onActive() else this.onInactive()
		delegating = true
	}

	/**
	 * CompositeLiveData does not load by itself; its contents come from the added sources.
	 */
	override fun load() {
	}

	// ActiveCallbackLiveData

	private var delegating: Boolean = true

	override fun getValue(): T? {
		return mediator.value
	}

	override fun hasActiveObservers(): Boolean {
		return mediator.hasActiveObservers()
	}

	override fun hasObservers(): Boolean {
		return mediator.hasObservers()
	}

	// BroadcastLiveData

	override fun start() {
		sources.forEach {
			(it as? BroadcastLiveData<*>)?.start()
		}
	}

	/**
	 * Each source's stop only unsubscribes when that source has no observers left.
	 */
	override fun stop() {
		sources.forEach {
			(it as? BroadcastLiveData<*>)?.stop()
		}
	}

	/**
	 * refreshAll goes through onRefresh, which sources may override, while reloadAll calls load
	 * directly.
	 */
	fun refreshAll() {
		sources.forEach {
			(it as? BroadcastLiveData<*>)?.onRefresh()
		}
	}

	fun reloadAll() {
		sources.forEach {
			(it as? BroadcastLiveData<*>)?.load()
		}
	}

	// Delegate

	override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
		mediator.observe(owner, observer)
	}

	override fun onActive() {
		if (delegating) {
			mediator.superOnActive()
		}
	}

	override fun onInactive() {
		if (delegating) {
			mediator.superOnInactive()
		}
	}

	override fun postValue(value: T?) {
		super.postValue(value)
		mediator.postValue(value)
	}

	override fun setValue(value: T?) {
		super.setValue(value)
		mediator.value = value
	}

	override fun observeForever(observer: Observer<in T>) {
		mediator.observeForever(observer)
	}

	override fun removeObserver(observer: Observer<in T>) {
		mediator.removeObserver(observer)
	}

	override fun removeObservers(owner: LifecycleOwner) {
		mediator.removeObservers(owner)
	}

	// MediatorLiveData

	fun <S : Any?> addSource(source: LiveData<S>, onChanged: (S?) -> Unit) {
		mediator.addSource(source, onChanged)
		sources.add(source)
	}

	fun <S : Any?> removeSource(source: LiveData<S>) {
		mediator.removeSource(source)
		sources.remove(source)
	}

	/**
	 * Detaches every source; the sources themselves are neither stopped nor cleared.
	 */
	fun clear() {
		// Iterates over a copy because removeSource shrinks sources during the loop.
		sources.toList().forEach { removeSource(it) }
	}
}
