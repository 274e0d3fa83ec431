/*
 * Builds challenge filter queries through the nested Builder, which sets FilterType.CHALLENGE on
 * every new or copied query; apply hands the query to a FilterQueryAction, and newBlockQuery
 * copies it for one page.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.CHALLENGE]. */
public class ChallengeFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, ChallengeFilterQuery> {
        public constructor() : super() {
            type(FilterType.CHALLENGE)
        }

        /**
         * type is called after super(query), so any type copied from the given query is replaced
         * with the challenge type.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.CHALLENGE)
        }

        override fun self(): Builder = this

        override fun build(): ChallengeFilterQuery = ChallengeFilterQuery(this)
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
     * Copies this query and changes only the paging, so (20, 40) asks for 20 items starting at
     * index 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ChallengeFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
