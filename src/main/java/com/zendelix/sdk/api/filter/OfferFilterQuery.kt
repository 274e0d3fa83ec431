/*
 * Builds offer filter queries; the nested Builder sets FilterType.OFFER on each new or copied
 * query, and the query can be passed to a FilterQueryAction or copied for one page.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.OFFER]. */
public class OfferFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, OfferFilterQuery> {
        public constructor() : super() {
            type(FilterType.OFFER)
        }

        /**
         * Sets the type after super(query), so a copied query of another type becomes an offer
         * query.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.OFFER)
        }

        override fun self(): Builder = this

        override fun build(): OfferFilterQuery = OfferFilterQuery(this)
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
     * Keeps all filters and changes only paging: (10, 20) gives items 20 to 29.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): OfferFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
