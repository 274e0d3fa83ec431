/*
 * Builds POI filter queries; both constructors of the nested Builder set FilterType.POI, and
 * existing queries are copied through newBuilder before being paged or changed.
 */
package com.zendelix.sdk.api.filter

/** A [FilterQuery] for content of type [FilterType.POI]. */
public class PoiFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    public class Builder : FilterQueryBuilder<Builder, PoiFilterQuery> {
        public constructor() : super() {
            type(FilterType.POI)
        }

        /**
         * Called after super(query), so the POI type replaces the type copied from the given
         * query.
         */
        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.POI)
        }

        override fun self(): Builder = this

        override fun build(): PoiFilterQuery = PoiFilterQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder = builder().fillFrom(query.asQueryString())
    }

    /**
     * handle(this) is resolved against PoiFilterQuery, the static type of this, so the POI
     * overload runs.
     */
    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): PoiFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)
}
