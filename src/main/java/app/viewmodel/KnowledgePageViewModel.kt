/*
 * Loads a knowledge page snippet by numeric id or by name, pairs it with the current user, and
 * caches one pipeline per page name. loadKnowledgePage reuses the pipeline for the same page. For
 * another page it stops the old pipeline and combines a new KnowledgePageLoader with the shared
 * user source. The ready flag holds back page emissions until the user source has emitted once,
 * and onCleared stops both the loader and the pipeline.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.containsDigitsOnly
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserDataSource
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User

class KnowledgePageViewModel(application: Application) : AndroidViewModel(application) {

    private var state: CompositeLiveData<Pair<KnowledgePageSnippet?, User?>?>? = null
    private val sessionStore = UserDataSource.FACTORY.getInstance(getApplication())
    /**
     * Set on the first user emission and never reset, so it stays true across later page changes.
     */
    private var ready: Boolean = false
    private var loader: KnowledgePageLoader? = null

    override fun onCleared() {
        super.onCleared()
        loader?.stop()
        state?.stop()
    }

    /**
     * load fetches with default options, while onRefresh fetches again with the UPDATE caching
     * policy; both write the result into value.
     */
    class KnowledgePageLoader(
        application: Application,
        val pageName: String
    ) : BroadcastLiveData<KnowledgePageSnippet?>(application, null) {
        override fun load() {
            fetch()
        }

        override fun onRefresh() {
            fetch(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
        }

        private fun fetch(options: CachingOptions? = null) {
            // check if pageName is a number
            if (pageName.containsDigitsOnly) {
                oax.contents().loadKnowledgePageSnippet(pageName, options)
                    .async { value = it }
            } else {
                oax.platformData().lookupKnowledgePageSnippet(pageName, options)
                    .async { value = it }
            }
        }
    }

    /**
     * Returns the pair of loaded [KnowledgePageSnippet] and currently active [User].
     * A pair is only emitted once the user has been loaded.
     */
    fun loadKnowledgePage(knowledgePage: String): LiveData<Pair<KnowledgePageSnippet?, User?>?> {
        val state = state
        val loader = loader

        // The same page with an existing pipeline returns the cached LiveData; a different page
        // stops the old pipeline before replacing it.
        if (state != null && loader != null && loader.pageName == knowledgePage) {
            return state
        } else {
            state?.stop()
        }

        val knowledgePageLoader = KnowledgePageLoader(getApplication(), knowledgePage)
        this.loader = knowledgePageLoader

        val liveData = CompositeLiveData<Pair<KnowledgePageSnippet?, User?>?>(getApplication())
        liveData.addSource(knowledgePageLoader) {
            // Snippets arriving before the user are dropped here; the user handler below picks
            // them up from the loader's value.
            if (ready) {
                liveData.value = Pair(it, sessionStore.value)
            }
        }

        liveData.addSource(sessionStore) {
            ready = true
            val snippet = this.loader?.value
            // A user update emits only once a snippet is present; until then the loader handler
            // emits the first pair.
            if (snippet != null) {
                liveData.value = Pair(snippet, it)
            }
        }
        liveData.start()
        this.state = liveData

        return liveData
    }

    fun reloadPage() {
        // Calls load rather than onRefresh, so the default caching options are used; it does
        // nothing before loadKnowledgePage has set a loader.
        loader?.load()
    }
}
