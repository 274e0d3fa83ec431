/*
 * Reacts to a new active track. It always publishes a snapshot first, holding the track and the
 * current template. Only when the track differs from the one recorded before does it update stored
 * preferences and recording state. A non-null track becomes the active id and may restore
 * recording or start the loader. A null track with a template begins tracking into the pending
 * state.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.ooi.verbose.Track
import app.livedata.CompositeLiveData
import tracking.LocationTracker

class TrackActivationListener(
    private val recordingState: CompositeLiveData<TrackRecorder.RecordingSnapshot>,
    private val trackRecorder: TrackRecorder,
    private val templateId: String?,
    private val autoStart: Boolean,
    private val pendingState: CompositeLiveData<TrackRecorder.RecordingSnapshot>
) : Function1<Track?, Unit> {

    private fun setActiveTrack(track: Track?) {
        val currentTrack = recordingState.value?.track
        // A track counts as changed when none was recorded or the ids differ. So null after a
        // recorded track is a change, and null after null is also a change, which lets
        // beginTracking run again for repeated nulls.
        val hasChanged = currentTrack == null || currentTrack.id != track?.id

        // Broadcast the active state
        recordingState.value = TrackRecorder.RecordingSnapshot(
            track,
            recordingState.value?.template
        )

        if (hasChanged) {
            if (track != null) {
                OA.getSharedConfiguration()?.logger?.d(
                    recordingState.javaClass.simpleName, "Setting active Track-Id ${track.id}"
                )

                // Store the new active track id and reset its timestamp
                trackRecorder.preferences.activeTrackId = track.id

                trackRecorder.preferences.lastActiveTimestamp = -1L

                // Restoring happens only for a template recording, and only while the tracking
                // manager is not in the STARTED state.
                if (templateId != null &&
                    trackRecorder.velriNixManager.getState() != LocationTracker.TrackingState.STARTED
                ) {
                    trackRecorder.restoreRecordingState(track)
                }

                if (autoStart) {
                    trackRecorder.trackLoader?.start()
                }
            } else {
                // Without a template id, a null track only updates the snapshot above.
                if (templateId != null) {
                    trackRecorder.beginTracking(
                        pendingState, null, autoStart
                    )
                }
            }
        }
    }

    override fun invoke(track: Track?) {
        setActiveTrack(track)
    }
}
