package collections

/**
 * Collection helpers for the location tracker.
 */
object CollectionUtils2 {

    /** A snapshot copy, safe to iterate while the source list changes. */
    @JvmStatic
    fun <T> asList(items: Collection<T>): List<T> = ArrayList(items)
}
