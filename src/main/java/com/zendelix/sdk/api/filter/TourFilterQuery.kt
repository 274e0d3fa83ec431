package com.zendelix.sdk.api.filter

/**
 * A query object that is applied to Tour searching. Must be built through a [Builder] object.
 *
 */
public class TourFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    /**
     * A builder class for itemizing Tour search queries.
     *
     * inherited_functions:
     * ===inherit filter_query_type===
     * ===inherit common===
     * ===inherit query_text===
     * ===inherit attribute===
     * inherited_functions_end:
     *
     */
    public class Builder : FilterQueryBuilder<Builder, TourFilterQuery> {
        public constructor() : super() {
            // Every Tour builder carries FilterType.TOUR, whatever type the copied query had.
            type(FilterType.TOUR)
        }

        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.TOUR)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): TourFilterQuery {
            return TourFilterQuery(this)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder {
            // Copies through the query string rather than Builder(query); TOUR is set before the
            // parsed values are filled in.
            return builder().fillFrom(query.asQueryString())
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): TourFilterQuery {
        // Keeps every setting of this query and replaces only count and startIndex, e.g. for
        // paging.
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }
}
