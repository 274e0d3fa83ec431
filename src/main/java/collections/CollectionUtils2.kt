package collections

import android.content.Context

/** App-start hook of the collection helpers; they keep no state, so there is nothing to set up. */
object CollectionUtils2 {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
