package app.livedata

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import com.zendelix.sdk.OAX

/**
 * Live data of a repository or backend request: [load] runs on start and on each matching
 * broadcast; [refresh] (by default the same as [load]) is for a user's pull-to-refresh.
 */
abstract class RepositoryLiveData<T>(application: Application, intentFilters: Array<out IntentFilter>? = null) :
    BroadcastLiveData<T>(application, intentFilters) {

    fun getContext(): Context = application

    open fun refresh() {
        load()
    }

    override fun onRefresh() {
        refresh()
    }
}
