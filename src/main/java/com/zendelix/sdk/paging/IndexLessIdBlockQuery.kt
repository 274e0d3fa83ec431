package com.zendelix.sdk.paging

/** A query for ids that is asked for block by block, each block after the last id of the one before. */
public interface IndexLessIdBlockQuery<T> {
    /** The number of ids asked for, or null for the API's default. */
    public val count: Int?

    /** This query for [count] ids following [lastId] (from the start for null). */
    public fun newBlockQuery(count: Int, lastId: String?): T
}
