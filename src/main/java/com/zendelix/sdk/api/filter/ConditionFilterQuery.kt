/*
 * Builds condition filter queries through the nested Builder; both of its constructors set
 * FilterType.CONDITION, and newBuilder and newBlockQuery copy an existing query before changing
 * it.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.CONDITION]. */
public class ConditionFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, ConditionFilterQuery> {
        public constructor() : super() {
            type(FilterType.CONDITION)
        }

        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.CONDITION)
        }

        override fun self(): Builder = this

        override fun build(): ConditionFilterQuery = ConditionFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        /**
         * Copies through the query string: builder() sets the condition type first, then fillFrom
         * applies the parameters of the given query.
         */
        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    /**
     * Passes this with its static type ConditionFilterQuery, so the action's handle overload for
     * this class is the one chosen.
     */
    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): ConditionFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
