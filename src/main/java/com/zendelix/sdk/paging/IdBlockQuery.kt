package com.zendelix.sdk.paging

/** A query for ids that can be asked for block by block, by start index. */
public interface IdBlockQuery<T> {
    /** The number of ids asked for, or null for the API's default. */
    public val count: Int?

    /** This query for [count] ids from [startIndex] on. */
    public fun newBlockQuery(count: Int, startIndex: Int): T
}
