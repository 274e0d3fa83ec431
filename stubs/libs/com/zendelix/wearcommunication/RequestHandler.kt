// Stand-in for the watch-communication library, which is not served here: answers a watch request.
package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.Payload

interface RequestHandler {
    fun sendResponse(request: DataPackage, payload: Payload?)
}
