/*
 * A callback that calls tryStartRecording on the track recorder fragment when invoked.
 */
package com.zendelix.showcase.modules

class StartRecordingAction(
    private val fragment: TrackRecorderModuleFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.tryStartRecording()
    }
}
