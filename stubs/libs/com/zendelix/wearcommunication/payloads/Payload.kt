// Stand-in for the watch-communication library, which is not served here: a message body sent to the watch.
package com.zendelix.wearcommunication.payloads

interface Payload {
    fun toBytes(): ByteArray
}
