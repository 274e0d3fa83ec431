package com.zendelix.sdk.api.routing

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Routing

/**
 * The query parameters of a routing request, appended after key, proj and sources.
 */
class RoutingQuery private constructor(builder: Builder) : GetQuery(builder) {

    /** Features the route must not use. */
    enum class Ignored(val rawValue: String) {
        CLOSED("closed"),
        FERRY("ferry"),
        LIFT("lift"),
    }

    val ignored: Set<Ignored>?
        get() = getTypedValuesSet(IGNORED) { raw -> Ignored.values().find { it.rawValue == raw } }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : GetQuery.GetQueryBuilder<Builder, RoutingQuery> {
        constructor() : super()
        constructor(copy: RoutingQuery) : super(copy)

        fun ignored(ignored: Set<Ignored>?): Builder {
            return set(IGNORED, ignored) { it.rawValue }
        }

        /** The points the route leads through, in order, as "lat,lng|lat,lng". */
        fun points(points: List<ApiLocation>?): Builder {
            return set(POINTS, points?.joinToString("|") { "${it.latitude},${it.longitude}" })
        }

        /** The routing category to route for: its profile, name and speed (km/h). */
        fun routing(routing: Routing?): Builder {
            return set(PROFILE, routing?.routingProfile)
                .set(CATEGORY, routing?.categoryName)
                .set(SPEED, routing?.speed?.default)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): RoutingQuery {
            return RoutingQuery(this)
        }
    }

    companion object {
        private const val IGNORED = "ignore"
        private const val POINTS = "points"
        private const val PROFILE = "profile"
        private const val CATEGORY = "category"
        private const val SPEED = "speed"

        @JvmStatic
        fun builder() = Builder()
    }
}
