package collections

import android.content.Context

/** Null-tolerant list helpers. */
object CollectionUtils2 {

    /** App-start hook; the helpers keep no state, so there is nothing to set up. */
    @JvmStatic
    fun initialize(context: Context) {
    }

    @JvmStatic
    fun <T> singletonList(item: T): List<T> = listOf(item)

    /** A copy that later changes to [list] don't reach; empty for null. */
    @JvmStatic
    fun <T> copyList(list: Collection<T>?): List<T> = list?.toList() ?: emptyList()

    @JvmStatic
    fun <T> contains(collection: Collection<T>?, item: T): Boolean = collection?.contains(item) == true

    @JvmStatic
    fun <T> shuffled(list: List<T>): List<T> = list.shuffled()

    /** [list] cut into lists of [size] items; the last may be shorter. */
    @JvmStatic
    fun <T> chunked(list: List<T>, size: Int): List<List<T>> = list.chunked(size)

    @JvmStatic
    fun <T> asList(items: Array<T>?): List<T> = items?.asList() ?: emptyList()

    @JvmStatic
    fun <T> asList(items: Iterable<T>?): List<T> = items?.toList() ?: emptyList()
}
