/*
 * A no-argument callback that adds the captured location as a route point on the fragment's view
 * model.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ApiLocation

class AddLocationRoutePointAction(
    private val fragment: MidaLorFragment,
    private val location: ApiLocation,
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.addRoutePoint(location)
    }
}
