/*
 * Loads the project menus through the SDK into a LiveData loader that is created and started on
 * first read of menus and stopped in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.menu.Menu

/**
 * A ViewModel loading the menu entries.
 */

class MenuViewModel(application: Application) :
    AndroidViewModel(application) {

    private var loader: BroadcastLiveData<List<Menu>>? = null

    override fun onCleared() {
        super.onCleared()
        loader?.stop()
    }

    val menus: LiveData<List<Menu>>
        get() {
            return loader
                ?: run {
                    // create the loader
                    val newLoader = MenuLoader(getApplication())
                    loader = newLoader
                    // start newly created loader
                    newLoader.start()
                    newLoader
                }
        }

    /**
     * Passes null as the second base-class argument.
     */
    internal class MenuLoader(application: Application) :
        BroadcastLiveData<List<Menu>>(application, null) {

        public override fun load() {
            // A plain load passes no caching options, which leaves the SDK default.
            loadMenus()
        }

        /**
         * A refresh asks for the UPDATE caching policy instead; refresh() below still goes through
         * load.
         */
        override fun onRefresh() {
            loadMenus(
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            )
        }

        private fun loadMenus(cachingOptions: CachingOptions? = null) {
            oax.project().loadMenus(cachingOptions).async {
                postMenus(it)
            }
        }

        private fun postMenus(menus: List<Menu>?) {
            value = menus
        }
    }

    /**
     * Load the menu again.
     */
    fun refresh() {
        // Does nothing if menus was never read.
        loader?.load()
    }
}
