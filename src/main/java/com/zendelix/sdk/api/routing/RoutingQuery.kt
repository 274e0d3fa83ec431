package com.zendelix.sdk.api.routing

import com.zendelix.sdk.api.GetQuery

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

        override fun self(): Builder {
            return this
        }

        override fun build(): RoutingQuery {
            return RoutingQuery(this)
        }
    }

    companion object {
        private const val IGNORED = "ignore"

        @JvmStatic
        fun builder() = Builder()
    }
}
