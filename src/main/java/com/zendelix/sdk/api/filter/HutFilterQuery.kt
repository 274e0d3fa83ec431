/*
 * Builds hut filter queries; the nested Builder sets FilterType.HUT in both constructors, and an
 * existing query can be copied, paged or passed to a FilterQueryAction.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.HUT]. */
public class HutFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, HutFilterQuery> {
        public constructor() : super() {
            type(FilterType.HUT)
        }

        /**
         * Sets the type after super(query) copies the query, so a query of any type becomes a hut
         * query.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.HUT)
        }

        override fun self(): Builder = this

        override fun build(): HutFilterQuery = HutFilterQuery(this)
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
     * Copies this query with a new window, e.g. (20, 60) asks for 20 items from index 60.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): HutFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
