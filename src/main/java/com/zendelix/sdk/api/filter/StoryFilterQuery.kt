/*
 * Builds story filter queries through the nested Builder, which sets FilterType.STORY on each new
 * or copied query; the query can be passed to a FilterQueryAction or copied for one page of
 * results.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.STORY]. */
public class StoryFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, StoryFilterQuery> {
        public constructor() : super() {
            type(FilterType.STORY)
        }

        /**
         * Runs after super(query), so a query of any type is turned into a story query.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.STORY)
        }

        override fun self(): Builder = this

        override fun build(): StoryFilterQuery = StoryFilterQuery(this)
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
     * Copies this query with new paging only: (30, 90) asks for 30 items starting at index 90.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): StoryFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
