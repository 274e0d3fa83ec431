package app.extensions

import app.offline.MapSelection
import com.zendelix.sdk.modules.RoutingModule.RoutingSource

/**
 * Collects the routing sources of all vector sources, falling back to OSM when none is known.
 */
fun MapSelection.routingSources(): Set<RoutingSource> {
    return vectorSources.flatMap {
        it.sources.mapNotNull { source -> RoutingSource.from(source.mRawValue) }
    }.toSet().ifEmpty {
        setOf(RoutingSource.OSM)
    }
}
