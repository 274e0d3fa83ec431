// Stand-in for the watch-communication library, which is not served here: the link to a paired watch (a device). The
// app registers a RequestHandler per path; what the watch reads or sends under a path reaches that handler, and the
// handler's answers go back to the watch.
package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.Payload
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

object WearLink {

    private val handlers = ConcurrentHashMap<String, RequestHandler>()
    private val waiting = Collections.synchronizedMap(IdentityHashMap<DataPackage, Consumer<Payload?>>())

    @JvmStatic
    fun register(handler: RequestHandler) {
        handlers[handler.path] = handler
    }

    /** The watch reads the data under [path]; null while no handler is registered there. */
    @JvmStatic
    fun read(path: String): ByteArray? = handlers[path]?.buildPayload()

    /** The watch sends [payload] under [path]; the answer reaches [onAnswer]. False while no handler is registered there. */
    @JvmStatic
    fun send(path: String, payload: ByteArray, onAnswer: Consumer<Payload?>): Boolean {
        val handler = handlers[path] ?: return false
        val request = DataPackage(payload)
        waiting[request] = onAnswer
        handler.onRequest(request)
        return true
    }

    internal fun answer(request: DataPackage, payload: Payload?) {
        waiting.remove(request)?.accept(payload)
    }
}
