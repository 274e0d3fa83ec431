/*
 * Builds literature filter queries through the nested Builder, which sets FilterType.LITERATURE on
 * each new or copied query; newBuilder and newBlockQuery make changed copies of an existing query.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.LITERATURE]. */
public class LiteratureFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, LiteratureFilterQuery> {
        public constructor() : super() {
            type(FilterType.LITERATURE)
        }

        public constructor(query: FilterQuery) : super(query) {
            // Runs after super(query), so the literature type replaces whatever type the copied
            // query had.
            type(FilterType.LITERATURE)
        }

        override fun self(): Builder = this

        override fun build(): LiteratureFilterQuery = LiteratureFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    /**
     * Calls handle with this typed as LiteratureFilterQuery, so the action's overload for this
     * class is used.
     */
    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    /**
     * Changes only count and startIndex on a copy; (15, 30) asks for 15 items from index 30.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): LiteratureFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
