package app.ui

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

/**
 * Provides a [OAX] instance associated with its lifecycle, cancels any pending calls in [onDestroy].
 *
 * You can get the instance with [oa]
 */
open class OaxFragment : BaseFragment() {

    lateinit var oa: OAX

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built from the application context, so this instance keeps no reference to the fragment
        // or its activity.
        oa = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        oa.cancel()
    }
}
