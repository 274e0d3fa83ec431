// Stand-in for the watch-communication library, which is not served here: the app's handler of what the watch asks
// under one path (registered with WearLink): the data it reads there and the requests it sends, each answered through
// sendResponse.
package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.Payload

abstract class RequestHandler(val path: String) {

    /** The data the watch reads under [path]; null: none. */
    abstract fun buildPayload(): ByteArray?

    /** A request the watch sent under [path]. */
    abstract fun onRequest(request: DataPackage)

    /** Answers [request] over the link. */
    fun sendResponse(request: DataPackage, payload: Payload?) = WearLink.answer(request, payload)
}
