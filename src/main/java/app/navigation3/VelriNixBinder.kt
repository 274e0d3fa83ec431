package app.navigation3

import com.zendelix.navigation.VelriNix
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import formatting.TextFormatter

interface VelriNixBinder {
    /**
     * Implemented by views that display a VelriNix, formatting values with formatter.
     */
    fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        velriNix: VelriNix
    )
}
