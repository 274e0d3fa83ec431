/*
 * Asks for one owner's content of the BASKET type through the shared content query, and makes a
 * copy of itself with a new count and start index for each block of a paged load.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** A [ContentQuery] for the lists of a user or organization. */
class BasketsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    /**
     * Copies every parameter of this query, owner and type included, and replaces only count and
     * start index.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): BasketsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    class Builder : ContentQuery.Builder<Builder, BasketsContentQuery> {
        // Fixes the content type; owner id and owner type must still be set, or build throws.
        constructor() : super(OoiType.BASKET)

        internal constructor(query: BasketsContentQuery) : super(query)

        override fun self(): Builder = this

        override fun build(): BasketsContentQuery = BasketsContentQuery(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
