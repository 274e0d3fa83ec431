/*
 * Loads the project's content types and keeps a single live data for them per view model.
 * getContentTypes creates and starts a ContentTypesLiveData on its first call and returns that
 * same instance on later calls. reloadContentTypes reruns its load, and onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.project.ContentType
import app.livedata.BroadcastLiveData

class ContentTypesViewModel(application: Application) : AndroidViewModel(application) {

    private var contentTypes: BroadcastLiveData<List<ContentType>>? = null

    override fun onCleared() {
        super.onCleared()
        contentTypes?.stop()
    }

    fun getContentTypes(): LiveData<List<ContentType>> {
        contentTypes?.also { return it }

        return ContentTypesLiveData(getApplication()).also {
            it.start()
            contentTypes = it
        }
    }

    fun reloadContentTypes() {
        // Does nothing until getContentTypes has been called, because the field is still null
        // before then.
        contentTypes?.load()
    }

    class ContentTypesLiveData(application: Application) : BroadcastLiveData<List<ContentType>>(application) {
        override fun load() {
            // The list from the async callback becomes the live data's value.
            oax.project().contentTypes().let { request ->
                request.async { types -> value = types }
            }
        }
    }
}
