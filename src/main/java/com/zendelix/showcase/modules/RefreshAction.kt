package com.zendelix.showcase.modules

class RefreshAction(
    private val fragment: TrackRecorderModuleFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.tryStartRecording()
    }
}
