/*
 * Builds task filter queries; the nested Builder sets FilterType.TASK in both constructors, and
 * existing queries are copied, paged or handed to a FilterQueryAction.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.TASK]. */
public class TaskFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, TaskFilterQuery> {
        public constructor() : super() {
            type(FilterType.TASK)
        }

        /**
         * type follows super(query), so the type copied from the given query is replaced with the
         * task type.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.TASK)
        }

        /**
         * Returns this so the setters inherited from FilterQueryBuilder return Builder and calls
         * can be chained.
         */
        override fun self(): Builder = this

        override fun build(): TaskFilterQuery = TaskFilterQuery(this)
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
     * A copy that differs only in count and startIndex, e.g. (5, 10) gives items 10 to 14.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): TaskFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
