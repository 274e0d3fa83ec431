/*
 * Holds an immutable set of GetQuery parameters, with typed access to the count and startIndex
 * entries. Builders write values under the ParameterName keys and the getters read them back.
 * newBlockQuery copies the whole query and overwrites only the window, so that a pager can request
 * successive ID blocks without losing any other parameters.
 */
package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * A query for [AvalancheReportSnippet]s.
 */
public class AvalancheReportQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<AvalancheReportQuery> {

    /**
     * This is null when no count has been set on the builder.
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Builder(this) carries over every existing parameter before the window is replaced. For
     * example, a query with count 50 produces a copy with count 10 and startIndex 30 when called
     * with (10, 30).
     */
    override fun newBlockQuery(count: Int, startIndex: Int): AvalancheReportQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * The rawValue strings are the storage keys shared by the getters and the builder setters, so
     * both sides must use the same entry.
     */
    internal enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex")
    }

    /** @suppress */
    public class Builder : GetQueryBuilder<Builder, AvalancheReportQuery> {

        public constructor()

        /**
         * This constructor starts from a copy of the given query's parameters, which newBuilder
         * relies on.
         */
        public constructor(query: AvalancheReportQuery) : super(query)

        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        override fun self(): Builder = this

        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun build(): AvalancheReportQuery = AvalancheReportQuery(this)
    }

    /** @suppress */
    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
