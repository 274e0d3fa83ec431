/*
 * Builds facility filter queries; the nested Builder sets FilterType.FACILITY in both
 * constructors, so every built query carries that type, and copies made by newBuilder or
 * newBlockQuery start from this query.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.FACILITY]. */
public class FacilityFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, FacilityFilterQuery> {
        public constructor() : super() {
            type(FilterType.FACILITY)
        }

        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.FACILITY)
        }

        /**
         * Returns the builder itself so the inherited setters return Builder and calls can be
         * chained.
         */
        override fun self(): Builder = this

        override fun build(): FacilityFilterQuery = FacilityFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    /**
     * handle(this) picks the overload for FacilityFilterQuery from the static type of this.
     */
    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    /**
     * Only count and startIndex differ from this query, e.g. (25, 50) asks for items 50 to 74.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): FacilityFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
