/*
 * Describes a paged query for project baskets. count and startIndex are stored as generic GET
 * parameters, while selection is a typed field that the builder sets to TOP by default. build
 * rejects a null selection with an IllegalArgumentException. newBlockQuery copies the query
 * through its builder with new paging values, which lets the paging layer request one id block
 * after another.
 */
package com.zendelix.sdk.api.project

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * @suppress
 */
public class ProjectBasketsQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<ProjectBasketsQuery> {

    public enum class ParameterName(public val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex");
    }

    /**
     * Builder.selection(null) is accepted, but the failure then comes here, at build time.
     */
    public val selection: Selection =
        builder.selection ?: throw IllegalArgumentException("selection must not be null")

    /**
     * Null when no count was set on the builder.
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Builder(this) carries over the selection and existing parameters; only count and startIndex
     * are replaced.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ProjectBasketsQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public enum class Selection(public val rawValue: String) {
        TOP("top"),
        RECOMMENDED("recommended"),
        TRENDING("trending");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String?): Selection? {
                // Matching is exact and case-sensitive, so "Top", an unknown value or null all
                // return null.
                return values().firstOrNull { it.rawValue == rawValue }
            }
        }
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, ProjectBasketsQuery> {

        /**
         * Defaults to TOP so that builder().build() works without calling selection.
         */
        public var selection: Selection? = Selection.TOP

        public constructor() : super()

        public constructor(
            query: ProjectBasketsQuery
        ) : super(query) {
            // Copies the typed field, which the GetQueryBuilder copy constructor does not see as a
            // parameter.
            selection = query.selection
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun selection(selection: Selection?): Builder {
            this.selection = selection
            return this
        }

        override fun self(): Builder {
            return this
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun build(): ProjectBasketsQuery {
            return ProjectBasketsQuery(this)
        }

    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

    }

}
