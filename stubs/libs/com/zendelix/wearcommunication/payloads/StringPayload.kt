// Stand-in for the watch-communication library, which is not served here: a plain text message body (UTF-8).
package com.zendelix.wearcommunication.payloads

class StringPayload(val string: String) : Payload {

    /** Reads a text body received from the watch; a missing body reads as the empty string. */
    constructor(bytes: ByteArray?) : this(bytes?.toString(Charsets.UTF_8) ?: "")

    override fun toBytes(): ByteArray = string.toByteArray(Charsets.UTF_8)
}
