/*
 * Loads OOI snippets for a list of ids through a single loader, rebuilt only when the requested
 * ids change and reloaded on demand by refresh.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import app.livedata.BroadcastLiveData

class OoiSnippetListViewModel(application: Application) : AndroidViewModel(application) {

    private class OoiSnippetLoader(private val ids: List<String>, application: Application) : BroadcastLiveData<List<OoiSnippet>?>(application) {

        override fun load() {
            oax.contents().loadOoiSnippets(ids).async { list ->
                value = list
            }
        }
    }

    private var ids: List<String>? = null
    private var snippetsLoader: BroadcastLiveData<List<OoiSnippet>?>? = null

    override fun onCleared() {
        super.onCleared()
        snippetsLoader?.stop()
    }

    fun refresh() {
        // Does nothing before loadSnippets has been called.
        snippetsLoader?.load()
    }

    fun loadSnippets(ids: List<String>): LiveData<List<OoiSnippet>?> {
        // Lists are compared by content, so an equal list returns the existing loader; otherwise
        // the old one is stopped first.
        if (this.ids == null || this.snippetsLoader == null || this.ids != ids) {
            this.snippetsLoader?.stop()
            this.snippetsLoader = OoiSnippetLoader(ids, getApplication())
            this.snippetsLoader?.start()
            this.ids = ids
        }
        return snippetsLoader!!
    }
}
