/*
 * Builds ski resort filter queries with the nested Builder, which sets FilterType.SKIRESORT on
 * each new or copied query; apply hands the query to a FilterQueryAction, newBlockQuery copies it
 * for one page.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.SKIRESORT]. */
public class SkiResortFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, SkiResortFilterQuery> {
        public constructor() : super() {
            type(FilterType.SKIRESORT)
        }

        /**
         * type runs after super(query), so any copied type gives way to the ski resort type.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.SKIRESORT)
        }

        override fun self(): Builder = this

        override fun build(): SkiResortFilterQuery = SkiResortFilterQuery(this)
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
     * Only count and startIndex change on the copy, e.g. (20, 0) asks for the first 20 items.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): SkiResortFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
