/*
 * Extends the generic OOI edit view model for tracks. Edits are applied by building a modified
 * copy of the current track and pushing it as a temporary value on repositoryLiveData. It also
 * requests a generated title and texts through NavigationUtils and can revert a track path to its
 * stored original. It holds a lazily started user data source, which onCleared saves when dirty
 * and then stops.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.buildMetrics
import app.extensions.isRecordedHere
import app.extensions.observeForeverOnce
import app.livedata.OoiEditLiveData
import app.livedata.TrackDetailLiveData
import app.livedata.UserDataSource
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User

open class TrackDescriptionViewModel(application: Application) : EditOoiViewModel<Track, Track.Builder>(application) {

    private var userRepository: UserDataSource? = null

    /**
     * busy stays true from here until onDescriptionReady runs, which happens after the current
     * track has been delivered and the description request completes.
     */
    fun createDescription(addTimeToTitle: Boolean = true, forceUpdate: Boolean = true) {
        busy.value = true
        repositoryLiveData.observeForeverOnce { track ->
            requestDescription(addTimeToTitle, forceUpdate, track)
        }
    }

    private fun requestDescription(addTimeToTitle: Boolean, forceUpdate: Boolean, track: Track?) {
        NavigationUtils.createDescription(oax, track, addTimeToTitle, forceUpdate)
            .async(this::onDescriptionReady)
    }

    private fun onDescriptionReady(ooi: OoiDetailed?) {
        busy.value = false
        // A null or non-track result clears busy but leaves the edit unchanged; otherwise only the
        // title and texts are copied over.
        if (ooi !is Track) return
        update {
            title(ooi.title)
            texts(ooi.texts)
        }
    }

    /**
     * The binder gets the builder as its first argument and the unmodified track as the second.
     */
    override fun bindEditAction(binder: (builder: Track.Builder, original: Track) -> Unit) = update { binder(this, it) }

    override fun update(block: Track.Builder.(Track) -> Unit) {
        repositoryLiveData.observeForeverOnce { track ->
            applyBlockToTrack(block, track)
        }
    }

    private fun applyBlockToTrack(block: (Track.Builder.(Track) -> Unit), track: Track?) {
        // With no track yet there is nothing to copy, so the block is dropped rather than queued.
        if(track == null) return
        val trackBuilder = track.newBuilder()
        trackBuilder.block(track)
        val updatedTrack = trackBuilder.build()
        repositoryLiveData.setTemporaryValue(updatedTrack)
    }

    override fun onCleared() {
        super.onCleared()

        if (userRepository?.isDirty == true) userRepository?.save()
        userRepository?.stop()
    }

    /**
     * Returns a copy marked with isRecordedHere(true) when SyncUtils refuses syncing, and null
     * when syncing is allowed.
     */
    override fun notifyIfUnsynced(ooi: Track): Track? {
        if (!SyncUtils.isAllowedToSync(ooi)) {
            val trackBuilder = ooi.newBuilder().isRecordedHere(true)
            return trackBuilder.build()
        }
        return null
    }

    fun saveUser() {
        userRepository?.saveWithCallback(true, callback = NoOpAction)
    }

    fun revertToOriginalPath(): Boolean {
        var result = false
        // Reads ooi.value directly, so it returns false when no track or no original path is
        // loaded. A true result only means an update was scheduled; it is applied once
        // repositoryLiveData delivers a track.
        val track = ooi.value
        val originalPath = track?.path?.original
        if (track != null && originalPath != null){
            val updatedTrackPath = track.path.newBuilder()
                    .meta(originalPath.meta)
                    .segments(originalPath.segments)
                    .original(originalPath)
                    .build()
            // Metrics are recomputed from the restored path but keep the current speed; if
            // buildMetrics gives null, the track is left as it is.
            val metrics = updatedTrackPath.buildMetrics()?.newBuilder()?.speed(track.metrics.speed)?.build()
            if (metrics != null) {
                update {
                    point(updatedTrackPath.point)
                    path(updatedTrackPath)
                    bbox(updatedTrackPath.bbox)
                    this.metrics(metrics)
                }
                result = true
            }
        }
        return result
    }

    fun updateUser(updatedData: User) {
        // Does nothing until getUserData has created the source.
        userRepository?.setTemporaryValue(updatedData)
    }

    fun getUserData(): LiveData<User> {
        if (userRepository == null) {
            userRepository = UserDataSource.FACTORY.getInstance(getApplication()).also { it.start() }
        }
        return userRepository!!
    }

    override fun createRepository(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<Track> {
        // Only initialArgs reaches TrackDetailLiveData; fragmentArgs is not used here.
        return TrackDetailLiveData(application, id, initialArgs)
    }
}
