/*
 * Builds event filter queries: the nested Builder sets FilterType.EVENT on each new or copied
 * query, and the query can be handed to a FilterQueryAction or copied for one page of results.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.EVENT]. */
public class EventFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, EventFilterQuery> {
        public constructor() : super() {
            type(FilterType.EVENT)
        }

        /**
         * Runs type after super(query), so a query of another type becomes an event query.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.EVENT)
        }

        override fun self(): Builder = this

        override fun build(): EventFilterQuery = EventFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    /**
     * Keeps every filter of this query and changes only count and startIndex, e.g. (10, 0) gives
     * the first ten items.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): EventFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
