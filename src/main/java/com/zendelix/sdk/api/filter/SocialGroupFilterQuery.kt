/*
 * Builds social group filter queries: the nested Builder sets FilterType.SOCIAL_GROUP in both
 * constructors, so every built query has that type, and newBuilder copies an existing query before
 * it is paged or edited.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.SOCIAL_GROUP]. */
public class SocialGroupFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, SocialGroupFilterQuery> {
        public constructor() : super() {
            type(FilterType.SOCIAL_GROUP)
        }

        /**
         * The type call comes after super(query), so the copied query's type is overwritten.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.SOCIAL_GROUP)
        }

        override fun self(): Builder = this

        override fun build(): SocialGroupFilterQuery = SocialGroupFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        /**
         * builder() sets the social group type first; fillFrom then applies the parameters taken
         * from the given query's string.
         */
        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    /**
     * Passes this as SocialGroupFilterQuery so the matching handle overload runs.
     */
    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): SocialGroupFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
