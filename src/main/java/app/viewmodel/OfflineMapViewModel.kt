/*
 * Holds one offline map snippet for a screen and publishes it through LiveData, alongside a delete
 * state and the map layer to show it on. Every assignment to snippet republishes it, so each
 * change to the map (a download update, rename or removal of local files) ends by rebuilding and
 * reassigning the snippet. initFromArguments must run first: it sets the snippet from the
 * arguments and resolves the map layer once user maps arrive.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.observeForeverOnce
import app.livedata.UserMapsLiveData
import app.offline.MapSelection
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineMapStorage
import kotlin.properties.Delegates

class OfflineMapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Runs on every assignment, even of the same instance; a snippet whose data isn't
     * OfflineMapSnippetData publishes null.
     */
    var snippet: OtherSnippet? by Delegates.observable<OtherSnippet?>(null) { _, _, newValue ->
        mutableSnippetLiveData.value = newValue
            ?.takeIf { it.data is OfflineMapSnippetData }
            ?.let { it to it.data as OfflineMapSnippetData }
    }
    private val mutableSnippetLiveData: MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>> = MutableLiveData()

    val snippetLiveData: LiveData<Pair<OtherSnippet, OfflineMapSnippetData>>
        get() = mutableSnippetLiveData

    /**
     * Read from the published pair, so it is null whenever the snippet isn't an offline map.
     */
    val snippetId: String?
        get() = snippetLiveData.value?.first?.id

    enum class State {
        IDLE, BUSY, DELETED
    }

    /**
     * Starts IDLE; only deleteOfflineMap moves it to BUSY and then to DELETED or back to IDLE.
     */
    private val mutableState = MutableLiveData<State>().apply { value = State.IDLE }

    val state: LiveData<State>
        get() = mutableState

    var mapLayer: MapSelection? = null
        private set

    fun onDownloadStateChanged(offlineDownloadState: DownloadState) {
        // Only consider state for this map snippet
        if (offlineDownloadState.ooiId != null && offlineDownloadState.ooiId != snippet?.id) return

        // A state with no ooi id still gets here; the data captured now is the base for the
        // rebuilt data in the callback.
        val offlineMapSnippetData = snippet?.data as? OfflineMapSnippetData ?: return

        RepositoryManager.instance(getApplication<Application>())
            .offlineMaps
            .load(offlineDownloadState.ooiId)
            .async { offlineMap ->
                offlineMap ?: return@async

                val newOfflineMapSnippetData =
                    offlineMapSnippetData.newBuilder()
                        .offlineMap(offlineMap)
                        .localOfflineMapId(offlineDownloadState.localId.toString())
                        .build()

                snippet = snippet?.newBuilder()?.data(newOfflineMapSnippetData)?.build()
            }
    }

    fun initFromArguments(arguments: Bundle?) {
        // A snippet already set, as on a retained ViewModel, keeps the arguments from being read
        // again.
        if (snippet != null) return

        val argumentSnippet =
            arguments?.let {
                BundleUtils.getOoiSnippet(it, "ooi_snippet") as? OtherSnippet
            }

        // Both checks throw IllegalArgumentException when the bundle has no OtherSnippet under
        // "ooi_snippet" or its data is not an offline map.
        require(argumentSnippet != null) { "Must be started with a valid OfflineMapSnippet" }
        snippet = argumentSnippet

        require(snippet?.data is OfflineMapSnippetData) { "Must be started with a valid OfflineMapSnippet" }

        UserMapsLiveData.getInstance(getApplication<Application>())
            .observeForeverOnce { mapSelector ->
                val data = snippet?.data as? OfflineMapSnippetData
                // Tries the map config's name with its style first and, if that gives null, the
                // name alone; without a map selector mapLayer stays null.
                mapLayer =
                    mapSelector?.createSelectionFor(getApplication<Application>(), data?.offlineMap?.mapConfig?.name, data?.offlineMap?.mapConfig?.style)
                        ?: run {
                            mapSelector?.createSelectionFor(getApplication<Application>(), data?.offlineMap?.mapConfig?.name, null)
                        }

                // Trigger data update again
                snippet = snippet
            }
    }

    fun rename(newTitle: String) {
        snippet ?: return

        RepositoryManager.instance(getApplication<Application>())
            .offlineMaps
            .load(snippet?.id)
            .async {
                RepositoryManager.instance(getApplication<Application>())
                    .offlineMaps
                    .update(it?.newBuilder()?.title(newTitle)?.build())
                    .async { offlineMap ->
                        if (offlineMap != null) {
                            // Only the title returned by the update is copied; the snippet's data
                            // is left as it was.
                            snippet = snippet?.newBuilder()?.title(offlineMap.title)?.build()
                        }
                    }
            }
    }

    fun removeLocalOfflineMap() {
        val snippetData = snippet?.data as? OfflineMapSnippetData
        // Without a local id there are no files to delete, so nothing changes.
        if (snippetData?.localOfflineMapId != null) {
            OfflineMapStorage.delete(getApplication<Application>(), snippetData.offlineMap)

            val newSnippetData =
                snippetData.newBuilder()
                    .localOfflineMapId(null)
                    .build()

            snippet = snippet?.newBuilder()?.data(newSnippetData)?.build()
        }
    }

    fun deleteOfflineMap() {
        // Exactly one result means deleted; for example, deleting one id and getting one entry
        // back gives DELETED, while null or any other size returns to IDLE.
        mutableState.value = State.BUSY

        RepositoryManager.instance(getApplication<Application>())
            .offlineMaps
            .deleteByIds(listOf(snippet?.id))
            .async { resultAware ->
                mutableState.value = if (resultAware != null && resultAware.size == 1) State.DELETED else State.IDLE
            }
    }
}
