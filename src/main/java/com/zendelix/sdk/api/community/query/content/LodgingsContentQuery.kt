/*
 * Asks for one owner's content of the LODGING type through the shared content query, and makes a
 * copy of itself with a new count and start index for each block of a paged load.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** A [ContentQuery] for the lodgings of a user or organization. */
class LodgingsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    /**
     * Copies every parameter of this query, owner and type included, and replaces only count and
     * start index.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): LodgingsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    class Builder : ContentQuery.Builder<Builder, LodgingsContentQuery> {
        // Fixes the content type; owner id and owner type must still be set, or build throws.
        constructor() : super(OoiType.LODGING)

        internal constructor(query: LodgingsContentQuery) : super(query)

        override fun self(): Builder = this

        override fun build(): LodgingsContentQuery = LodgingsContentQuery(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
