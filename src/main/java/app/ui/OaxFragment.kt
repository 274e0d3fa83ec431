package app.ui

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

/**
 * Provides a [OAX] instance associated with its lifecycle, cancels any pending calls in [onDestroy].
 *
 * You can get the instance with [oax]
 */
open class OaxFragment : BaseFragment() {

    lateinit var oax: OAX

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built from the application context, so this instance keeps no reference to the fragment
        // or its activity.
        oax = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        oax.cancel()
    }
}
