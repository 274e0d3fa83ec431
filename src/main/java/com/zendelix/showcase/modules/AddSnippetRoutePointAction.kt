/*
 * When invoked, adds the snippet's point as a route point and passes the snippet itself as the
 * second argument.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class AddSnippetRoutePointAction(
    private val fragment: MidaLorFragment,
    private val snippet: OoiSnippet,
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.addRoutePoint(snippet.point, snippet)
    }
}
