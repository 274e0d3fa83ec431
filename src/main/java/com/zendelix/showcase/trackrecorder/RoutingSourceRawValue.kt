/*
 * Maps a routing source to its raw value, returned as a CharSequence.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.modules.RoutingModule

object RoutingSourceRawValue : Function1<RoutingModule.RoutingSource, CharSequence> {
    override fun invoke(it: RoutingModule.RoutingSource): CharSequence {
        return it.rawValue
    }

}
