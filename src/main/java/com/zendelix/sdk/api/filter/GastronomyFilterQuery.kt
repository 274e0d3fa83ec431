/*
 * Builds gastronomy filter queries, with the nested Builder setting FilterType.GASTRONOMY on each
 * new or copied query; apply hands the query to a FilterQueryAction and newBlockQuery copies it
 * for one page.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.GASTRONOMY]. */
public class GastronomyFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, GastronomyFilterQuery> {
        public constructor() : super() {
            type(FilterType.GASTRONOMY)
        }

        /**
         * The type call follows super(query), so the copied query's type is overwritten with the
         * gastronomy type.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.GASTRONOMY)
        }

        override fun self(): Builder = this

        override fun build(): GastronomyFilterQuery = GastronomyFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        /**
         * builder() sets the type before fillFrom applies the given query's string, the reverse of
         * the copying constructor's order.
         */
        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): GastronomyFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
