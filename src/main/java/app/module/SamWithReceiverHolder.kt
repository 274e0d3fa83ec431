package app.module

import il.n_2
import jl.k0_2
import sj.e_2

/**
 * Holds the SAM-with-receiver resolvers together with a cache created by the storage manager.
 */
class SamWithReceiverHolder(
        storageManager: n_2,
        val samWithReceiverResolvers: Iterable<Any>
) : SamWithReceiverSource {

    /**
     * The cache comes from the storage manager passed in, not built here.
     */
    private val cache: il.b_2<e_2, k0_2> = storageManager.h()
}
