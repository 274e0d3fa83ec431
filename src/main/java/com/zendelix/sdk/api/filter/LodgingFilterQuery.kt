/*
 * Builds lodging filter queries: the nested Builder sets FilterType.LODGING in both constructors,
 * so each built query has that type, and existing queries are copied before paging or editing.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.LODGING]. */
public class LodgingFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, LodgingFilterQuery> {
        public constructor() : super() {
            type(FilterType.LODGING)
        }

        /**
         * type follows super(query), so the type copied from the given query is replaced.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.LODGING)
        }

        override fun self(): Builder = this

        override fun build(): LodgingFilterQuery = LodgingFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        /**
         * The lodging type is set by builder() before fillFrom applies the given query's string
         * form.
         */
        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): LodgingFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * Returns a Builder holding a copy of this query, so changes leave this query untouched.
     */
    public override fun newBuilder(): Builder = Builder(this)
}
