/*
 * Builds team activity filter queries: the nested Builder sets FilterType.TEAM_ACTIVITY on every
 * new or copied query, apply passes the query to a FilterQueryAction, and newBlockQuery copies it
 * for one page.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.TEAM_ACTIVITY]. */
public class TeamActivityFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, TeamActivityFilterQuery> {
        public constructor() : super() {
            type(FilterType.TEAM_ACTIVITY)
        }

        /**
         * Sets the type after super(query) copies the given query, so its type is replaced by the
         * team activity type.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.TEAM_ACTIVITY)
        }

        override fun self(): Builder = this

        override fun build(): TeamActivityFilterQuery = TeamActivityFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        /**
         * builder() sets the type before fillFrom applies the given query's string form, the
         * opposite order from the copying constructor.
         */
        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): TeamActivityFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
