/*
 * Backs a flight video screen with observable state for audio tracks, the music choice, requested
 * videos, a loaded detail object and the result of publishing it. The media and detail live data
 * are built, started and cached on first request, so later calls reuse them; refresh reloads
 * whichever exist, and onCleared stops them and cancels pending OAX work. The music choice and two
 * toggles are persisted through FlightVideoSettings, and the music pair is seeded from it at
 * construction. publishOoi acts on whatever ooiLiveData currently holds, so loadOoi must have
 * delivered a value first.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.requestSyncForType
import app.extensions.toMetaBuilder
import app.livedata.BroadcastLiveData
import app.livedata.OoiDetailLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.modules.FlightVideoSettings

class FlightVideoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Owned by this view model; its pending work is cancelled in onCleared.
     */
    val oax = OAX(application)

    /**
     * Null until getMedia first runs; refresh and onCleared skip it while null.
     */
    var mediaLiveData: BroadcastLiveData<List<MediaValue>>? = null

    var ooiLiveData: OoiDetailLiveData? = null
        private set

    private val _status = MutableLiveData<Status?>(null)
    val status: LiveData<Status?>
        get() = _status

    /**
     * First is the display title and second the internal name, matching setMusic's parameter
     * order; either may be null when nothing was stored.
     */
    private val _musicSelection: MutableLiveData<Pair<String?, String?>> =
        MutableLiveData(
            Pair(
                FlightVideoSettings.readPredefinedMusicTitle(application),
                FlightVideoSettings.readPredefinedMusicName(application)
            )
        )
    val musicSelection: LiveData<Pair<String?, String?>>
        get() = _musicSelection

    /**
     * Null means no creation result yet, or the result was cleared.
     */
    private val _flightVideos: MutableLiveData<List<FlightVideoCreationResponse>?> =
        MutableLiveData(null)
    val flightVideos: LiveData<List<FlightVideoCreationResponse>?>
        get() = _flightVideos

    enum class Status {
        ERROR, SUCCESS
    }

    /**
     * Returns the cached instance if one exists, otherwise builds one whose load fetches the audio
     * list, caches it and starts it, so every caller shares one source.
     */
    fun getMedia(): LiveData<List<MediaValue>> {
        return mediaLiveData ?: object : BroadcastLiveData<List<MediaValue>>(getApplication<Application>(), null) {
            override fun load() {

                // 3600 * 24 = 86,400, the number of seconds in a day.
                val cachingOptions = CachingOptions.builder().maxStale(3600 * 24).build()

                // Each load, including one from refresh, replaces the whole list with the async
                // result.
                oax.platformData()
                    .loadFlightVideoAudios(cachingOptions)
                    .async { result -> value = result }
            }
        }.also {
            mediaLiveData = it
            it.start()
        }
    }

    /**
     * The response replaces flightVideos; status is not touched by this request.
     */
    fun requestFlightVideo(
        ooiId: String,
        ooiType: String,
        audio: String?,
        oneMinuteVideo: Boolean,
        publishToYouTube: Boolean,
        directDownload: Boolean
    ) {
        oax.projectX()
            .requestFlightVideoCreation(
                ooiId, ooiType, audio,
                oneMinuteVideo,
                publishToYouTube,
                directDownload
            ).async { result ->
                _flightVideos.value = result
            }
    }

    fun clearFlightVideos() {
        _flightVideos.value = null
    }

    /**
     * Needed before loading a different object, because loadOoi returns the cached instance
     * whatever id it is given.
     */
    fun disposeOoi() {
        ooiLiveData?.stop()
        ooiLiveData = null
    }

    fun clearStatus() {
        _status.value = null
    }

    /**
     * Updates observers first, then persists both values so the next view model starts with this
     * choice.
     */
    fun setMusic(musicDisplayName: String, musicName: String?) {
        _musicSelection.value = Pair(musicDisplayName, musicName)
        val settings = FlightVideoSettings(getApplication<Application>())
        settings.setPredefinedMusicTitle(musicDisplayName)
        settings.setPredefinedMusicName(musicName)
    }

    fun refresh() {
        mediaLiveData?.load()
        ooiLiveData?.load()
    }

    fun setPublishToYouTube(isChecked: Boolean) {
        FlightVideoSettings(getApplication<Application>()).setUploadToYoutube(isChecked)
    }

    /**
     * Stops both sources and cancels OAX calls so no callback writes to this cleared view model.
     */
    override fun onCleared() {
        super.onCleared()
        mediaLiveData?.stop()
        ooiLiveData?.stop()
        oax.cancel()
    }

    /**
     * The id and type are used only when nothing is cached; a second call with another id still
     * returns the first object.
     */
    fun loadOoi(id: String, type: OoiType?): LiveData<OoiDetailed?> {
        return ooiLiveData ?: OoiDetailLiveData(getApplication<Application>(), id, type).also {
            it.start()
            ooiLiveData = it
        }
    }

    fun setOneMinuteVideo(isChecked: Boolean) {
        FlightVideoSettings(getApplication<Application>()).setOneMinuteVideoEnabled(isChecked)
    }

    /**
     * Publishes by copying the object with its workflow set to PUBLISHED, updating it in the
     * repository, then asking for a user-triggered sync of that repository type.
     */
    fun publishOoi() {
        RepositoryManager.instance(getApplication<Application>()).let { repositoryManager ->
            val ooi = ooiLiveData?.value
            // Any other type, or a null value, matches neither branch and posts no status.
            when (ooi) {
                is Track -> {
                    ooi.newBuilder()
                        .meta(ooi.meta.toMetaBuilder()
                            .workflow(Meta.WorkflowState.PUBLISHED)
                            .build())
                        .build()
                        .let { trackToUpdate ->
                            repositoryManager.tracks.tryUpdate(trackToUpdate)
                        }.async { result ->
                            if (result == null) {
                                // A null update result means the local update failed, so no sync
                                // is started.
                                _status.value = Status.ERROR
                            } else {
                                // SUCCESS is posted only after the sync callback reports no error.
                                repositoryManager.requestSyncForType(SyncTrigger.USER, Repository.Type.TRACKS) { error: SyncError? ->
                                    _status.value = if (error == null) Status.SUCCESS else Status.ERROR
                                }
                            }
                        }
                }
                is Tour -> {
                    // Same steps as for tracks, except the trailing elvis posts ERROR whenever the
                    // chain yields null, for example when tours.tryUpdate returns null.
                    ooi.newBuilder()
                        .meta(ooi.meta.toMetaBuilder()
                            .workflow(Meta.WorkflowState.PUBLISHED)
                            .build())
                        .build()
                        .let { tourToUpdate ->
                            repositoryManager.tours.tryUpdate(tourToUpdate)
                        }?.async { result ->
                            if (result == null) {
                                _status.value = Status.ERROR
                            } else {
                                repositoryManager.requestSyncForType(SyncTrigger.USER, Repository.Type.TOURS) { error: SyncError? ->
                                    _status.value = if (error == null) Status.SUCCESS else Status.ERROR
                                }
                            }
                        } ?: run { _status.value = Status.ERROR }
                }
            }
        }
    }

}
