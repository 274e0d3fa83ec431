/*
 * Creates a single responsible-snippets source the first time getUserSnippets is called and
 * returns that same instance on later calls. refresh reloads it, and onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import app.livedata.BroadcastLiveData

class UserSnippetsViewModel(application: Application) : AndroidViewModel(application) {

    private var userSnippets: BroadcastLiveData<List<UserSnippet>>? = null

    override fun onCleared() {
        super.onCleared()
        userSnippets?.stop()
    }

    fun getUserSnippets(): LiveData<List<UserSnippet>> {
        // Later calls return the running source without starting it again.
        userSnippets?.let {
            return it
        }

        val dataSource = ResponsibleSnippetsLiveData(getApplication<Application>())
        userSnippets = dataSource
        dataSource.start()
        return dataSource

    }

    fun refresh() {
        // Before the first getUserSnippets call there is no source, so refresh does nothing.
        userSnippets?.load()
    }

}
