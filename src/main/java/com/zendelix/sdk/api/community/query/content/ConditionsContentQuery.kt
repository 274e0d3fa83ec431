/*
 * Asks for one owner's content of the CONDITION type through the shared content query, and makes a
 * copy of itself with a new count and start index for each block of a paged load.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** A [ContentQuery] for the conditions of a user or organization. */
class ConditionsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    /**
     * Copies every parameter of this query, owner and type included, and replaces only count and
     * start index.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ConditionsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    class Builder : ContentQuery.Builder<Builder, ConditionsContentQuery> {
        // Fixes the content type; owner id and owner type must still be set, or build throws.
        constructor() : super(OoiType.CONDITION)

        internal constructor(query: ConditionsContentQuery) : super(query)

        override fun self(): Builder = this

        override fun build(): ConditionsContentQuery = ConditionsContentQuery(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
