/*
 * When invoked, passes the snippet's point together with the separate route snippet to the view
 * model's addRoutePoint.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class AddSnippetPointToRouteSnippetAction(
    private val fragment: MidaLorFragment,
    private val snippet: OoiSnippet,
    private val routeSnippet: OoiSnippet,
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.addRoutePoint(snippet.point, routeSnippet)
    }
}
