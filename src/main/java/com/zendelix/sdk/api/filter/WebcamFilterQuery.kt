package com.zendelix.sdk.api.filter

/**
 * A query object that is applied to Webcam searching. Must be built through a [Builder] object.
 *
 */
public class WebcamFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {
    /**
     * A builder class for itemizing Webcam search queries.
     *
     * inherited_functions:
     *
     * ===inherit filter_query_type===
     * ===inherit common===
     * ===inherit query_text===
     * ===inherit attribute===
     * inherited_functions_end:
     *
     */
    public class Builder : FilterQueryBuilder<Builder, WebcamFilterQuery> {
        public constructor() : super() {
            // Every Webcam builder carries FilterType.WEBCAM, also when seeded from a query of
            // another type.
            type(FilterType.WEBCAM)
        }

        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.WEBCAM)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): WebcamFilterQuery {
            return WebcamFilterQuery(this)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder {
            // Copies through the query string rather than Builder(query); WEBCAM is set before the
            // parsed values are filled in.
            return builder().fillFrom(query.asQueryString())
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): WebcamFilterQuery {
        // Keeps all other settings of this query; only count and startIndex differ, e.g. for
        // fetching the next page.
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }
}
