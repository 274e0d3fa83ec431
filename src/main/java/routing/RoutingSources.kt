package routing

import com.zendelix.sdk.modules.RoutingModule

/** No routing sources: routing then uses only what the server has built in (e.g. while offline). */
fun noSources(): Set<RoutingModule.RoutingSource> = emptySet()
